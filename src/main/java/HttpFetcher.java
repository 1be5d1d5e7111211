import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Runs one HTTP request on its own thread; callers poll finished and then read responseText, which
 * stays null on any failure.
 */
public final class HttpFetcher implements Runnable {
    
    // Request mode
    private static final int GET = 0;
    private static final int POST = 1;

    // HTTP connection related properties
    private HttpConnection httpConnection;
    private OutputStream outputStream;
    private String postData;
    private Thread workerThread;
    private int requestMode;
    private int responseCode;
    private String contentType;
    private boolean cancelled;

    // Stuff related to threading
    private boolean running;
    public boolean finished;
    private boolean redirected;

    // Response related
    private InputStream inputStream;
    public String responseText;
    private byte[] responseBytes;
        
    // Request identification and body options
    private String tag;
    private boolean prefixBody;
    private String url;

    /**
     * Creates a fetcher that sends POST bodies as <code>b=&lt;data&gt;</code>.
     */
    public HttpFetcher() {
        this(true);
    }
    
    /**
     * 
     * @param prefixBody whether POST bodies are sent as <code>b=&lt;data&gt;</code>
     */
    public HttpFetcher(boolean prefixBody) {
        this.prefixBody = prefixBody;
        this.contentType = "application/x-www-form-urlencoded";  
        // The default tag is the identity hash and is used only by toString to label the request.
        this.tag = "" + this.hashCode();            
    }            
     
    public final boolean isRunning() {
        return running;
    }
    
    /**
     * Closes input, connection, then output, ignoring close errors, and clears every reference; a
     * repeat call does nothing unless a new connection exists.
     */
    public final synchronized void cancel() {
        
        // a connection opened after an earlier cancel is still closed
        if(!cancelled || httpConnection != null) {
            cancelled = true;
            if (httpConnection != null) {
                if (inputStream != null) {
                    try {
                        // Locks on the connection, as run does while opening the input stream, so
                        // this close and that open cannot overlap.
                        synchronized (httpConnection){
                            inputStream.close();
                        }
                    } catch (Exception e1) {
                        // Best effort..
                    }
                }
                if (httpConnection != null) {
                    try {
                        synchronized (httpConnection){
                            httpConnection.close();
                        }
                    } catch(Exception e2) {
                        // Best effort..
                    }
                }
                if (outputStream != null) {
                    try {
                        synchronized (outputStream){
                            outputStream.close();
                        }
                    } catch(Exception e3) {
                        // Best effort..
                    }
                }
                outputStream = null;
            }
            inputStream = null;
            httpConnection = null;
            running = false;
            workerThread = null;
            System.gc();
        }
    }
    
    /**
     * 
     * @param url target URL
     * @param postData request body for POST, query string otherwise
     * @param mode POST sends a body, any other mode appends the data to the URL
     */
    public final void start(String url, String postData, int mode) {
        
        this.requestMode = mode;

        // Hint for GC
        if (Config.gcOnExit) {
            System.gc();
        }
        
        // Check if something is still running, if yes wait for it to finish.
        while (running) {
            // Polls every 50 ms until the previous request clears running.
            try {
                synchronized (this) {
                    wait(50);
                }
            } catch (Exception e) {
                // Best effort..
            }
        }        
        // Prepare for work
        cancel();
        // Fields are reset before the worker starts so pollers never see the previous response.
        finished = false;
        responseText = null;
        responseBytes = null;
        running = true;
        cancelled = false;
             
        if (mode != POST) 
        {
            // a redirect sends this.postData again: none for a GET
            this.postData = null;
            if (postData == null || "".equals(postData)) 
            {
                // This is just an URL - no PostData..
                this.url = url;
            } else 
            {
                // If user provides postData but no questionmark
                if ((!postData.startsWith("?")) && (!url.endsWith("?"))) {
                    postData = "?" + postData;
                }
                // Add the postData
                this.url = url + postData;
            }
        } else {
            this.url = url;
            this.postData = postData;
        }
        
        finished = false;            
        workerThread = new Thread(this);
        workerThread.start();        
    }

    public final void run() {
        
        // A null url, including a missing Location on a redirect, ends the run with finished set
        // and no response.
        if (url == null) {
            cancel();
            finished = true;
            running = false;
            return;
        }
        
        if ((requestMode == POST) && (postData == null)) {
            cancel();
            finished = true;
            running = false;
            return;
        }
        
        try {
            finished = false;
  
            // cancel may run on another thread between start and this point.
            if (cancelled) {
                running = false;
                return;
            }
            
            // Try to contact the server
            httpConnection = (HttpConnection) Connector.open(url, Connector.READ_WRITE);

            if (requestMode == POST) {
                httpConnection.setRequestMethod (HttpConnection.POST);              
            } else if (requestMode == GET) {
                httpConnection.setRequestMethod (HttpConnection.GET);               
            } 
            // Asks the server to close the socket after the response, so every request uses its
            // own connection.
            httpConnection.setRequestProperty("Connection", "close");

            if (POST == requestMode) {
                String body;
                
                httpConnection.setRequestProperty("Content-Type", contentType);
                
                if(prefixBody) {  
                    // With prefixBody, data "x" is sent as "b=x".
                    body = new StringBuffer("b=").append(postData).toString();
                } else {
                    body = postData;
                }
                
                // Content-Length counts UTF-8 bytes, not characters: "é" adds two.
                byte[] bodyBytes = body.getBytes("UTF-8");
                httpConnection.setRequestProperty("Content-Length", String.valueOf(bodyBytes.length));
                
                outputStream = httpConnection.openOutputStream();
                outputStream.write(bodyBytes, 0, bodyBytes.length);
                outputStream.flush();
            }
            
            // Read the status; message and date are requested but not used
            responseCode = httpConnection.getResponseCode();
            httpConnection.getResponseMessage();
           
            httpConnection.getDate();
            
            // running is cleared first so the nested start does not wait on this thread;
            // redirected stops the finally block from cancelling the new request.
            if (responseCode == 302) {                
                running = false;
                redirected = true;
                String location = httpConnection.getHeaderField("Location");  
                start(location, postData, requestMode);
                return;
            } else if (responseCode != 200 && responseCode != 202 ) {
                cancel();
                finished = true;
                running = false;
                return;
            }

            if (cancelled) {
                running = false;
                return;
            }
            
            // Create stream and read the response
            synchronized (httpConnection) {
                inputStream = httpConnection.openInputStream();
            }
            
            // Let other threads run before reading
            Thread.yield();
            
            ByteArrayOutputStream byteArray = new ByteArrayOutputStream();
            
            // Reads 256-byte chunks and checks cancelled before each one.
            byte[] storage = new byte[256];

            int charRead = 0;
            while (charRead != -1) {
                                
                if(cancelled) {
                    running = false;
                    return;
                }
                
                // Without the flag, the buffer is zeroed so that the data
                // length can be found from the last non-zero byte.
                if (!Config.clearReadBuffer) {
                    for (int i = 0; i < 256; i++){
                        storage[i] = 0;
                    }
                }
                
                charRead = inputStream.read(storage, 0, 256);
                
                if (charRead == -1 ) {
                    break;
                }
                
                if (!Config.clearReadBuffer) {
                    for (charRead = 255; 
                        charRead >= 0  && storage[charRead] == 0; charRead--)
                        ;

                    // The scan stops at the last non-zero byte, so adding one gives the count:
                    // non-zero bytes at 0..9 give 10, an all-zero chunk gives 0.
                    charRead += 1;
                }

                byteArray.write(storage, 0, charRead);                              
            }
           
            responseBytes = byteArray.toByteArray();

            responseText = new String(responseBytes, "UTF-8");           
            finished = true;
                                
        } catch (Exception e) {     
            // Any exception ends the run with finished set and responseText left null.
            finished = true;
            running = false;
        } finally {
            // A redirected run skips cancel so it cannot close the connection opened for the
            // follow-up request.
            if(!redirected) {
                cancel();
            }
            redirected = false;
        }
    }
    
    public final String toString() {
        return new StringBuffer().append(tag).append(": ").append(url).toString();
    }

}
