/*
 * Holds a fixed-capacity series of long indexes paired with serializable values. Values are filled
 * in order and read back by position, by iterator or as an FST-serialized byte range. Both add
 * methods write the index slot equal to the current value count, which keeps the preallocated
 * index array aligned with the growing value list. Indexes are either given explicitly or derived
 * in nanoseconds from the sample rate in the inherited metadata, and the static fromArray decodes
 * the byte layout back into GeoCoordinate values.
 */
package de.selsavel.server.data.types;

import de.selsavel.server.data.mass.RawAdcCollection;
import de.selsavel.type.GeoCoordinate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.nustaq.serialization.FSTObjectInput;
import org.nustaq.serialization.FSTObjectOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerializedAdcCollection<T extends Serializable> extends
        AbstractDataCollection<Long, T> implements RawAdcCollection<T> {

    /**
     * Allocated at full capacity up front; size() and isEmpty() report this length, not how many
     * values have been added.
     */
    private long[] idxs;
    private List<T> values;
    private Class<T> valueClass;

    private static Logger logger = LoggerFactory
            .getLogger(SerializedAdcCollection.class);

    private class RawDataIterator implements Iterator<GenericDataPoint<Long, T>> {

        /**
         * One point object is reused for every call to next(), so a caller that keeps a point must
         * copy it before advancing.
         */
        final SimpleDataPoint<Long, T> dp = new SimpleDataPoint<Long, T>(0L,
                null);
        int i = 0;

        @Override
        public boolean hasNext() {
            return i < size();
        }

        @Override
        public GenericDataPoint<Long, T> next() {
            dp.set(idxs[i], values.get(i));
            i++;
            return dp;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }

    }

    public SerializedAdcCollection(int length, Class<T> clazz) {
        idxs = new long[length];
        values = new ArrayList<>(length);
        this.valueClass = clazz;
    }

    @Override
    public Iterator<GenericDataPoint<Long, T>> iterator() {
        return new RawDataIterator();
    }

    @Override
    public int size() {
        return idxs.length;
    }

    @Override
    public GenericDataPoint<Long, T> get(int i) {
        return new SimpleDataPoint<Long, T>(idxs[i], values.get(i));
    }

    @Override
    public boolean isEmpty() {
        return idxs == null || idxs.length == 0;
    }

    public void add(long idx, T val) {
        // Writes into the slot after the last added value; once the capacity is reached, the array
        // store throws ArrayIndexOutOfBoundsException.
        idxs[values.size()] = idx;
        values.add(val);
    }

    public SerializedAdcCollection<T> add(T val) {
        int insertIdx = values.size();
        // Requires metaData to be set with a non-zero sample rate; e.g. at 1000 Hz the value at
        // position 2 gets index 2,000,000 ns.
        if (insertIdx >= idxs.length)
            throw new IllegalStateException();
        // set the value and calculate the relative index (in ns)
        idxs[insertIdx] = Math.round(((double) 1000000000 * insertIdx)
                / metaData.getSampleRate());
        values.add(val);
        insertIdx++;
        return this;
    }

    public void setValue(int i, T val) {
        values.set(i, val);
    }

    @Override
    public long[] getIndexes() {
        return idxs;
    }

    @Override
    public double getLengthMs() {
        return (double) size() / metaData.getSampleRate() * 1000;
    }


    @Override
    public Long getIndex(int sampleOffset) {
        return idxs[sampleOffset];
    }


    @Override
    public byte[] array(int bOffs, int len) {
        // Encodes entries bOffs to bOffs+len-1 as alternating long index and value, the layout
        // fromArray reads back; returns null if FST writing fails.
        try ( ByteArrayOutputStream bos
                = new ByteArrayOutputStream();
            FSTObjectOutput oos = new FSTObjectOutput(bos);
                )
        {
            for(int i=0; i< len; i++) { 
                oos.writeLong(idxs[bOffs + i]);
                oos.writeObject(values.get(bOffs + i), valueClass);
            }
            oos.flush();
            return bos.toByteArray();
        } catch (IOException e){
            logger.error("could not serialize collection", e);
            return null;
        }
    }

    /**
     * Reads size index/value pairs and appends them through add(long, T); on any error it logs and
     * returns, so result holds only the pairs read so far.
     */
    public static void fromArray(byte[] data,
            SerializedAdcCollection<GeoCoordinate> result, int size)
    {
        try (ByteArrayInputStream bis = new ByteArrayInputStream(data);
                FSTObjectInput in = new FSTObjectInput(bis))
        {
            for(int i=0; i<size;i++) {
                long idx = in.readLong();
                GeoCoordinate coord = (GeoCoordinate) in.readObject(GeoCoordinate.class);
                result.add(idx, coord);
            }

        } catch(Exception e) {
            logger.error("error reading", e);
        }
    }

    @Override
    public Iterator<Long> iterateIndex(int sampleOffset, int count) {
        return new Iterator<Long>() {
            int relPos = 0;

            @Override
            public boolean hasNext() {
                // Stops at count elements or the end of the index array, whichever comes first;
                // e.g. offset 8, count 5 and length 10 yield 2 indexes.
                return relPos < count && sampleOffset+relPos < idxs.length;
            }

            @Override
            public Long next() {
                return idxs[sampleOffset + relPos++];
            }
        };
    }
}
