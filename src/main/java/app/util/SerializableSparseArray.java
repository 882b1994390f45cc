/*
 * Makes SparseArray serializable by writing its entries as a single Object[] of [key, value] pairs
 * and rebuilding them on read. Each value must itself be serializable for writeObject to succeed.
 */
package app.util;

import android.util.SparseArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializableSparseArray<E> extends SparseArray<E> implements Serializable {

    private static final long serialVersionUID = 824056059663678000L;

    // 反序列化（读取对象）
    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream inputStream) throws IOException, ClassNotFoundException {
        // Pairs are appended from the last index to the first. SparseArray.append falls back to
        // put when a key is not larger than the last one, so the keys still end up sorted.
        Object[] objects = (Object[]) inputStream.readObject();
        for (int i = objects.length - 1; i >= 0; --i) {
            Object[] o = (Object[]) objects[i];
            append((Integer) o[0], (E) o[1]);
        }
    }

    // 序列化（存储对象）
    private void writeObject(ObjectOutputStream outputStream) throws IOException {
        int size = this.size();
        Object[] objects = new Object[size];
        for (int i = size - 1; i >= 0; --i) {
            objects[i] = new Object[]{this.keyAt(i), this.valueAt(i)};
        }
        outputStream.writeObject(objects);
    }
}
