/*
 * Converts a list of grave items to a byte array and back for storage. The layout is a big-endian
 * item count, then, for each item, its original slot, the length of its item data and those bytes.
 * Null or empty input maps to an empty array, which deserializes to an empty list.
 */
package org.bralevan.axograves.grave.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bralevan.axograves.grave.model.GraveItem;

public final class ItemSerializer {
    private ItemSerializer() {
    }

    public static byte[] serialize(List<GraveItem> items) {
        if (items == null || items.isEmpty()) {
            return new byte[0];
        }

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
             DataOutputStream out = new DataOutputStream(baos)) {
            out.writeInt(items.size());

            for (GraveItem item : items) {
                out.writeInt(item.getOriginalSlot());
                // Item data is written as is; a zero length writes no bytes after the length.
                byte[] data = item.getItemData();
                out.writeInt(data.length);
                if (data.length > 0) {
                    out.write(data);
                }
            }

            out.flush();
            return baos.toByteArray();
        } catch (IOException e) {
            // Any stream failure surfaces as an unchecked exception.
            throw new IllegalStateException("Failed to serialize grave items", e);
        }
    }

    /**
     * Reads exactly the layout serialize writes. Truncated input makes readInt or readFully throw
     * EOFException, which is rethrown as IllegalStateException. The empty list returned for no
     * input is immutable.
     */
    public static List<GraveItem> deserialize(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return Collections.emptyList();
        }

        try (ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
             DataInputStream in = new DataInputStream(bais)) {
            int size = in.readInt();
            List<GraveItem> items = new ArrayList<>(size);

            for (int i = 0; i < size; i++) {
                int slot = in.readInt();
                int dataLength = in.readInt();
                // A zero length gives an empty data array.
                byte[] data = new byte[dataLength];
                if (dataLength > 0) {
                    in.readFully(data);
                }
                items.add(new GraveItem(slot, data));
            }

            return items;
        } catch (IOException e) {
            throw new IllegalStateException("Failed to deserialize grave items", e);
        }
    }
}
