/**
 * The background's scroll through layer 0 of the stage map, in pixels from the map's bottom.
 */
class InputState {

    int position = 0;

    int step = 1;

    int end = 0;

    /**
     * The view (208 lines, as GameView fixes it) starts at the map's bottom and stops where the
     * map's top row reaches the top of the screen.
     */
    public void setup(int level, byte[] map, int size) {
        position = 0;
        step = 1;
        end = size * Renderer.TILE - Battle.HEIGHT;
    }

    public void update() {
        if (position + step >= end) {
            position = end;
            step = 0;
        } else {
            position += step;
        }
    }
}
