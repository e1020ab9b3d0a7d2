import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The five high scores, best first, kept in one record of an RMS record store so that they last
 * from one start of the game to the next.
 */
class SaveStore {

    int[] scores = {5000, 4000, 3000, 2000, 1000};

    String[] names = {"---", "---", "---", "---", "---"};

    // The score that findRank placed last, which saveRecord then stores.
    int pendingScore = 0;

    RecordStore store;

    public SaveStore() {
        try {
            store = RecordStore.openRecordStore("scores", true);
            if (store.getNumRecords() == 0) {
                byte[] data = toBytes();
                store.addRecord(data, 0, data.length);
            } else {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                for (int i = 0; i < 5; i++) {
                    scores[i] = in.readInt();
                    names[i] = in.readUTF();
                }
            }
        } catch (Exception e) {
            // Without a record store the table still works for this run, from the defaults.
        }
    }

    public int getScore(int i) {
        return scores[i];
    }

    public String getName(int i) {
        return names[i];
    }

    /**
     * Returns the first slot whose score is lower than score, or -1 when the score does not enter
     * the table.
     */
    public int findRank(int score) {
        pendingScore = score;
        for (int i = 0; i < 5; i++) {
            if (scores[i] < score) {
                return i;
            }
        }
        return -1;
    }

    public void saveRecord(int slot, String name) {
        for (int i = 4; i > slot; i--) {
            scores[i] = scores[i - 1];
            names[i] = names[i - 1];
        }
        scores[slot] = pendingScore;
        names[slot] = name;
        try {
            byte[] data = toBytes();
            store.setRecord(1, data, 0, data.length);
        } catch (Exception e) {
        }
    }

    byte[] toBytes() throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < 5; i++) {
            out.writeInt(scores[i]);
            out.writeUTF(names[i]);
        }
        return bytes.toByteArray();
    }

    public void close() {
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
