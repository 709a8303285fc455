/*
 * Reads a batch of Externalizable items of one class from a stream, optionally gunzipping it
 * first. The stream starts with an int total count, where a negative value is stored as null. An
 * int item count follows, then the readExternal data of each item in sequence.
 */
package com.cyraria.oneapp.entities.pseudo;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

public class ExternalizablePack<T extends Externalizable> implements Serializable {

	public T[] items;
	public Integer totalCount;

	public ExternalizablePack() {
	}

	@SuppressWarnings("unchecked")
	public static <T extends Externalizable> ExternalizablePack<T> deserialize(
			final Class<T> clazz,
			final InputStream inputStream,
			final boolean useCompressed) throws IOException {
		try {
			ObjectInputStream oin = null;
			if(useCompressed)
				oin = new ObjectInputStream(new GZIPInputStream(inputStream));
			else
				oin = new ObjectInputStream(inputStream);
			
			ExternalizablePack<T> result = new ExternalizablePack<T>();
			
			//For the total count
			result.totalCount = oin.readInt();
			if(result.totalCount < 0) result.totalCount = null;
			
			//Next, the number of items
			int numItems = oin.readInt();
			if(numItems < 0)
				throw new StreamCorruptedException("Invalid item count: " + numItems);
			
			final List<T> readItems = new ArrayList<T>();
			for (int i = 0; i < numItems; i++) {
				// clazz must have an accessible no-argument constructor, and each item consumes
				// its bytes from the shared stream, so items must be written back to back.
				T nextExt = clazz.newInstance();
				nextExt.readExternal(oin);
				readItems.add(nextExt);
			}
			// Array.newInstance creates an array of the runtime class, so the cast to T[] holds.
			result.items = readItems.toArray((T[])Array.newInstance(clazz, readItems.size()));
			
			return result;
		} catch (ClassNotFoundException | StreamCorruptedException | IllegalAccessException | InstantiationException e) {
			throw new IOException(e);
		}
	}
}
