/**
 * Interface exposing one shared single-element int array that holds zero.
 */
public interface Listener {
    public final static int[] zeroBuffer = createZeroBuffer();
    
    static int[] createZeroBuffer() {
        int[] buffer = new int[1];
        buffer[0] = 0;
        return buffer;
    }
}
