import java.io.DataInputStream;

/**
 * The stage's enemy schedule. An enemy table (/stage/N.foe) holds the entry count, then per
 * entry the scroll position at which the enemy comes, its kind and its x on a 176 px screen;
 * entries are in order of position.
 */
class Board {

    int width = Battle.WIDTH;

    int[] positions = new int[0];

    int[] kinds = new int[0];

    int[] xs = new int[0];

    int next = 0;

    public void setSize(int w, int h) {
        width = w;
    }

    public void loadStage(int level) {
        next = 0;
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/stage/" + level + ".foe"));
            int count = in.readShort();
            positions = new int[count];
            kinds = new int[count];
            xs = new int[count];
            for (int i = 0; i < count; i++) {
                positions[i] = in.readShort();
                kinds[i] = in.readByte();
                xs[i] = in.readUnsignedByte();
            }
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Sends in, just above the screen, each enemy whose position the scroll has reached; none
     * during the stage's opening transition.
     */
    public void update(Battle battle, int transitionFrames) {
        if (battle.stageCounter < transitionFrames) {
            return;
        }
        while (next < positions.length && positions[next] <= battle.scrollPosition) {
            battle.addObject(0, kinds[next], xs[next] * width / Battle.WIDTH, -8, -1, -1);
            next++;
        }
    }
}
