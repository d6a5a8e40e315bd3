import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Keeps one line of text in record 1 of a RecordStore, and splits such a line into its fields.
 */
public final class SaveManager {

    /**
     * Creates the store when missing; record 1 is added on the first save and overwritten after.
     */
    public static void saveGame(String store, String text) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(baos);
            out.writeUTF(text);
            byte[] data = baos.toByteArray();
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("saveGame e:" + e);
        }
    }

    /**
     * A missing store or record gives "".
     */
    public static String loadRecord(String store) {
        String text = "";
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            if (rs.getNumRecords() > 0) {
                text = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1))).readUTF();
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        return text;
    }

    public static String encodeProgress(int a, int b, int c) {
        return new StringBuffer().append(a).append('#').append(b).append('#').append(c).toString();
    }

    /**
     * CLDC has no String.split. Empty fields are kept, so "" gives one empty field.
     */
    public static String[] split(String text, String separator) {
        Vector parts = new Vector();
        int from = 0;
        int at;
        while ((at = text.indexOf(separator, from)) >= 0) {
            parts.addElement(text.substring(from, at));
            from = at + separator.length();
        }
        parts.addElement(text.substring(from));
        String[] fields = new String[parts.size()];
        parts.copyInto(fields);
        return fields;
    }
}
