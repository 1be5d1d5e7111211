/**
 * Characters (template 5, kind 5) and the flat family (template 51: kind 51,
 * or kind 10000 for the gift box, whose logic Actor holds).
 */
public class Actor2 extends Actor {
    // the goal a character offers, -1 = none
    int linkedId = -1;

    public static Actor createActor(int template, int id) {
        int row = Hud.findRow(GameScreen.characterRows, id);
        Actor2 a = new Actor2();
        // Only the gift's id turns template 51 into kind 10000, so Actor's gift logic runs for it;
        // other flat-family ids keep kind 51.
        a.kind = (template == 51 && id == GameScreen.giftId) ? 10000 : template;
        a.objId = id;
        a.layer = 2;
        a.tileW = 1;
        a.tileH = 1;
        a.spriteSet = GameScreen.characterRows[row][1];
        a.frame = 0;
        a.timer = GameScreen.serverTimeMillis();
        // No break: if several goals name this character, the last one sets linkedId.
        for (int g = 0; g < GameScreen.goalRows.length; g++) {
            if (GameScreen.goalRows[g][1] == id) {
                a.linkedId = GameScreen.goalRows[g][0];
                a.setFlag(64);
                a.setFlag(65536);
            }
        }
        a.updateLabelPos();
        a.setListed(true);
        addToLayer(a, a.layer);
        return a;
    }

    public void render(boolean defer) {
        // The gift, kind 10000, draws through Actor instead.
        if (kind == 5 || kind == 51) {
            updateScreenPos();
            GameScreen.sprites[spriteSet].paint(GameCanvas.graphics, frame, screenX, screenY, 0);
        } else {
            super.render(defer);
        }
    }
}
