/*
 * Writes and reads values on an Android Parcel in id-tagged sections. beginSection writes a size
 * placeholder and the id; endSection goes back and fills in the size. When reading, seekToField
 * hops from header to header by those sizes until it finds the wanted id. Single values map
 * directly onto Parcel calls: booleans are stored as ints, and byte arrays get a length prefix,
 * with -1 meaning null. copy makes a nested reader over the same Parcel, bounded by the current
 * scan position.
 */
package parcel;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import java.lang.reflect.Method;

public class SectionedParcel extends ParcelBase {

    public final Parcel parcel;
    /**
     * Together with endOffset, bounds how far seekToField may scan; position starts at
     * startOffset.
     */
    public final int startOffset;
    public final int endOffset;
    public final String indent;

    /**
     * Maps a section id to the offset of its size slot. Writing the same id again replaces the
     * earlier offset.
     */
    public final SparseIntArray sectionOffsets = new SparseIntArray();
    /**
     * A value of -1 means no section is open, so the first beginSection's call to endSection does
     * nothing.
     */
    public int currentSection = -1;

    /**
     * Offset of the next section header to read.
     */
    public int position = 0;
    /**
     * Id of the last header read, or -1 before any header has been read.
     */
    public int currentFieldId = -1;

    public SectionedParcel(Parcel parcel) {
        // Reads from the Parcel's current position up to its data size, with fresh, empty method
        // and class maps.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "",
                new androidx.collection.a_2<String, Method>(),
                new androidx.collection.a_2<String, Method>(),
                new androidx.collection.a_2<String, Class>());
    }

    public SectionedParcel(Parcel parcel,
                            int startOffset,
                            int endOffset,
                            String indent,
                            androidx.collection.a_2<String, Method> writeMethods,
                            androidx.collection.a_2<String, Method> readMethods,
                            androidx.collection.a_2<String, Class> readClasses) {
        super(writeMethods, readMethods, readClasses);
        this.parcel = parcel;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
        this.position = startOffset;
        this.indent = indent;
    }

    @Override
    public boolean readBoolean() {
        return parcel.readInt() != 0;
    }

    @Override
    public byte[] readByteArray() {
        int size = parcel.readInt();
        // A negative length means null and matches the -1 written by writeByteArray.
        if (size < 0) {
            return null;
        } else {
            byte[] result = new byte[size];
            parcel.readByteArray(result);
            return result;
        }
    }

    @Override
    public CharSequence readCharSequence() {
        return TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(parcel);
    }

    @Override
    public boolean seekToField(int fieldId) {
        // Each section is stored as [size][id][payload]; skip whole sections until the id is reached.
        while (position < endOffset) {
            // If the reader is already on the wanted section, it returns true without moving, so
            // the payload is read from the current position.
            if (currentFieldId == fieldId) {
                return true;
            }

            // Ids are compared as decimal strings, not as numbers. For example, with current id 5
            // and wanted id 12, "5" sorts after "12", so the search stops and returns false.
            if (String.valueOf(currentFieldId).compareTo(String.valueOf(fieldId)) > 0) {
                return false;
            }

            // After the header is read, the Parcel is left just past the id, so reads that follow
            // a successful seek start at the payload.
            parcel.setDataPosition(position);
            int size = parcel.readInt();
            currentFieldId = parcel.readInt();
            // The size counts the two header ints, because endSection measures from the size slot.
            // A section holding one int therefore has size 12: 4 for the size, 4 for the id and 4
            // for the payload.
            position += size;
        }
        return currentFieldId == fieldId;
    }

    @Override
    public int readInt() {
        return parcel.readInt();
    }

    @Override
    public <T extends Parcelable> T readParcelable() {
        return parcel.readParcelable(SectionedParcel.class.getClassLoader());
    }

    @Override
    public String readString() {
        return parcel.readString();
    }

    @Override
    public void beginSection(int id) {
        // Closing any open section first means sections never nest; each new section is written
        // after the one before it.
        endSection();
        currentSection = id;
        sectionOffsets.put(id, parcel.dataPosition());
        // Placeholder for the section size, filled in by endSection().
        parcel.writeInt(0);
        parcel.writeInt(id);
    }

    @Override
    public void endSection() {
        int id = currentSection;
        if (id >= 0) {
            int sectionBegin = sectionOffsets.get(id);
            int sectionEnd = parcel.dataPosition();
            parcel.setDataPosition(sectionBegin);
            // The size is measured from the start of the size slot to the current position, so it
            // includes the 8 bytes of header.
            parcel.writeInt(sectionEnd - sectionBegin);
            // Moving back to the end of the section lets later writes continue after it instead of
            // overwriting it.
            parcel.setDataPosition(sectionEnd);
        }
    }

    @Override
    public ParcelBase copy() {
        // The nested reader starts at the Parcel's current position. It ends at the parent's scan
        // position, or at the parent's end if the parent has not scanned yet. It shares the
        // parent's method and class maps, and its indent grows by two spaces for each level of
        // nesting.
        return new SectionedParcel(
                parcel,
                parcel.dataPosition(),
                position == startOffset ? endOffset : position,
                indent + "  ",
                writeMethods,
                readMethods,
                readClasses);
    }

    @Override
    public void writeBoolean(boolean val) {
        // readBoolean treats any nonzero int as true, so values written here read back unchanged.
        parcel.writeInt(val ? 1 : 0);
    }

    @Override
    public void writeByteArray(byte[] b) {
        if (b != null) {
            parcel.writeInt(b.length);
            parcel.writeByteArray(b);
        } else {
            parcel.writeInt(-1);
        }
    }

    @Override
    public void writeCharSequence(CharSequence val) {
        TextUtils.writeToParcel(val, parcel, 0);
    }

    @Override
    public void writeInt(int val) {
        parcel.writeInt(val);
    }

    @Override
    public void writeParcelable(Parcelable val) {
        parcel.writeParcelable(val, 0);
    }

    @Override
    public void writeString(String val) {
        parcel.writeString(val);
    }
}
