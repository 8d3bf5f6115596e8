/*
 * Converts bitmaps to PNG bytes, and objects to and from Java serialization byte arrays, all in
 * memory. Each method returns null for null input. The serialization pair also returns null when a
 * stream fails, after printing the stack trace, so callers must check for null.
 */
package com.selsavan.point.shortcut;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class SerializeUtils {

    public static byte[] bitmapToBytes(Bitmap bitmap) {
        byte[] result = null;
        if (bitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            result = baos.toByteArray();
        }
        return result;
    }


    /**
     * 对象转成byte[] 序列化
     */
    public static byte[] serialize(Object obj) {
        byte[] result = null;
        if (obj != null) {
            try {
                ByteArrayOutputStream baos;
                ObjectOutputStream oos;
                baos = new ByteArrayOutputStream();
                oos = new ObjectOutputStream(baos);
                // The object graph must implement Serializable. Otherwise NotSerializableException
                // is caught and null is returned.
                oos.writeObject(obj);
                result = baos.toByteArray();
                oos.close();
                baos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    /**
     * byte[] 序列化txt解析对象
     */
    public static Object deserialize(byte[] txt) {
        Object obj = null;
        if (txt != null) {
            Object temp = null;
            try {
                ByteArrayInputStream bais;
                ObjectInputStream oin;
                bais = new ByteArrayInputStream(txt);
                oin = new ObjectInputStream(bais);
                // The class must be present in this app. A ClassNotFoundException or corrupt bytes
                // leave temp null, so the result is null.
                temp = oin.readObject();
                oin.close();
                bais.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (temp != null) {
                obj = temp;
            }
        }
        return obj;
    }
}
