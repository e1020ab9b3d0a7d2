import javax.microedition.lcdui.Graphics;

/**
 * Draws the screen fades and the stage banner.
 */
class TextRenderer {

    int width;

    int height;

    int transitionFrames;

    // 1: the cover closes from the top and bottom edges (splash and play); 0: from the left and
    // right edges (menus).
    int mode = 0;

    public TextRenderer(int width, int height, int transitionFrames) {
        this.width = width;
        this.height = height;
        this.transitionFrames = transitionFrames;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * The cover is closed before tick start and opens fully over the next transitionFrames ticks.
     */
    public void fadeIn(Graphics g, int tick, int start) {
        drawCover(g, transitionFrames - (tick - start));
    }

    /**
     * The cover starts to close at tick end, is closed transitionFrames ticks later and stays so.
     */
    public void fadeOut(Graphics g, int tick, int end) {
        drawCover(g, tick - end);
    }

    // steps is how far the cover has closed, 0 (open) to transitionFrames (closed).
    void drawCover(Graphics g, int steps) {
        if (steps <= 0) {
            return;
        }
        if (steps > transitionFrames) {
            steps = transitionFrames;
        }
        g.setColor(0);
        if (mode == 1) {
            int band = (height / 2 * steps + transitionFrames - 1) / transitionFrames;
            g.fillRect(0, 0, width, band);
            g.fillRect(0, height - band, width, band);
        } else {
            int band = (width / 2 * steps + transitionFrames - 1) / transitionFrames;
            g.fillRect(0, 0, band, height);
            g.fillRect(width - band, 0, band, height);
        }
    }

    /**
     * Shows the stage number for the stage's first 3 × transitionFrames ticks, and from
     * stageEndTick on the stage-clear text (levelUp) or the game-over text.
     */
    public void drawStageBanner(Graphics g, int tick, int stageEndTick, boolean levelUp, int level) {
        String text = null;
        if (tick >= stageEndTick) {
            text = levelUp ? "任务完成!" : "游戏结束";
        } else if (tick < 3 * transitionFrames) {
            text = "第 " + level + " 关";
        }
        if (text != null) {
            g.setColor(0xFFFF00);
            g.drawString(text, width / 2, height / 2 - 30, Graphics.HCENTER | Graphics.TOP);
        }
    }
}
