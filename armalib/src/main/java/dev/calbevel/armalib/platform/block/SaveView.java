/*
 * Puts two kinds of storage behind one Writer and Reader pair, so load and save code is written
 * once against the interfaces. The storage is either a raw CompoundTag or a block entity's
 * ValueOutput and ValueInput. The four static factories choose the backing and reject null at
 * once. The two backings lay some values out differently: a string list is a ListTag of strings in
 * a tag but a list of children holding "value" in an output, and a UUID is written with putUUID in
 * a tag but as four ints in an output. So pair each writer with the reader of the same backing.
 */
package dev.calbevel.armalib.platform.block;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A small, uniform view over a compound tag, so the load and save code elsewhere stays readable.
 */
public final class SaveView {

	private SaveView() {
	}

	/** Lifts a tag that will be saved into a writer. */
	public static Writer writer(CompoundTag tag) {
		// The null check fails here, when the wrapper is made, rather than at the first put.
		return new TagWriter(Objects.requireNonNull(tag, "tag"));
	}

	/** Lifts a block entity's save output into a writer. */
	public static Writer writer(ValueOutput output) {
		return new OutputWriter(Objects.requireNonNull(output, "output"));
	}

	/** Lifts a block entity's save input into a reader. */
	public static Reader reader(ValueInput input) {
		return new InputReader(Objects.requireNonNull(input, "input"));
	}

	/** Lifts a loaded tag into a reader. */
	public static Reader reader(CompoundTag tag) {
		return new TagReader(Objects.requireNonNull(tag, "tag"));
	}


	/** The serialising view. */
	public interface Writer {
		void putString(String key, String value);

		void putBoolean(String key, boolean value);

		void putInt(String key, int value);

		void putLong(String key, long value);

		void putFloat(String key, float value);

		void putLongArray(String key, long[] values);

		void putStringList(String key, List<String> values);

		void putUuid(String key, UUID value);

		/** A nested writer under {@code key}, replacing whatever was stored there. */
		Writer child(String key);

		void remove(String key);
	}


	/**
	 * The deserialising view; a missing key yields the supplied fallback, null, or an empty array or
	 * list, depending on the method.
	 */
	public interface Reader {
		String getString(String key, String fallback);

		boolean getBoolean(String key, boolean fallback);

		int getInt(String key, int fallback);

		long getLong(String key, long fallback);

		float getFloat(String key, float fallback);

		long[] getLongArray(String key);

		List<String> getStringList(String key);

		UUID getUuid(String key);

		Long getLongOrNull(String key);

		String getStringOrNull(String key);

		/** A nested reader under {@code key}. */
		Reader child(String key);
	}


	private record TagWriter(CompoundTag tag) implements Writer {
		@Override
		public void putString(String key, String value) {
			tag.putString(key, value);
		}

		@Override
		public void putBoolean(String key, boolean value) {
			tag.putBoolean(key, value);
		}

		@Override
		public void putInt(String key, int value) {
			tag.putInt(key, value);
		}

		@Override
		public void putLong(String key, long value) {
			tag.putLong(key, value);
		}

		@Override
		public void putFloat(String key, float value) {
			tag.putFloat(key, value);
		}

		@Override
		public void putLongArray(String key, long[] values) {
			tag.putLongArray(key, values);
		}

		@Override
		public void putStringList(String key, List<String> values) {
			// A new ListTag is built on each call, so an earlier list under the key is replaced,
			// and an empty values list stores an empty list rather than nothing.
			ListTag list = new ListTag();
			for (String value : values) {
				list.add(StringTag.valueOf(value));
			}
			tag.put(key, list);
		}

		@Override
		public void putUuid(String key, UUID value) {
			tag.putUUID(key, value);
		}

		@Override
		public Writer child(String key) {
			// The child compound is put into the parent before the writer is returned, so later
			// writes through it land in the parent's tree; whatever was under the key before is
			// dropped.
			CompoundTag child = new CompoundTag();
			tag.put(key, child);
			return new TagWriter(child);
		}

		@Override
		public void remove(String key) {
			tag.remove(key);
		}
	}


	private record TagReader(CompoundTag tag) implements Reader {
		@Override
		public String getString(String key, String fallback) {
			// contains tests only that the key is present, not the type stored under it.
			return tag.contains(key) ? tag.getString(key) : fallback;
		}

		@Override
		public boolean getBoolean(String key, boolean fallback) {
			return tag.contains(key) ? tag.getBoolean(key) : fallback;
		}

		@Override
		public int getInt(String key, int fallback) {
			return tag.contains(key) ? tag.getInt(key) : fallback;
		}

		@Override
		public long getLong(String key, long fallback) {
			return tag.contains(key) ? tag.getLong(key) : fallback;
		}

		@Override
		public float getFloat(String key, float fallback) {
			return tag.contains(key) ? tag.getFloat(key) : fallback;
		}

		@Override
		public long[] getLongArray(String key) {
			// A missing key gets a fresh zero-length array, never null.
			return tag.contains(key) ? tag.getLongArray(key) : new long[0];
		}

		@Override
		public List<String> getStringList(String key) {
			// 8 is the string tag type id
			ListTag list = tag.contains(key) ? tag.getList(key, 8) : new ListTag();
			// The result is a new mutable list sized to the stored list; a missing key reads as an
			// empty ListTag and so gives an empty list.
			List<String> out = new ArrayList<>(list.size());
			for (int i = 0; i < list.size(); i++) {
				out.add(list.getString(i));
			}
			return out;
		}

		@Override
		public UUID getUuid(String key) {
			// Presence is checked with hasUUID here; when it is false the result is null, so
			// callers must check.
			return tag.hasUUID(key) ? tag.getUUID(key) : null;
		}

		@Override
		public Long getLongOrNull(String key) {
			return tag.contains(key) ? Long.valueOf(tag.getLong(key)) : null;
		}

		@Override
		public String getStringOrNull(String key) {
			return tag.contains(key) ? tag.getString(key) : null;
		}

		@Override
		public Reader child(String key) {
			// No presence check: the result for a missing key is whatever getCompound returns,
			// not a fallback.
			return new TagReader(tag.getCompound(key));
		}
	}

	/** A string list is stored as one child per value under the key. */
	private record OutputWriter(ValueOutput output) implements Writer {
		@Override
		public void putString(String key, String value) {
			output.putString(key, value);
		}

		@Override
		public void putBoolean(String key, boolean value) {
			output.putBoolean(key, value);
		}

		@Override
		public void putInt(String key, int value) {
			output.putInt(key, value);
		}

		@Override
		public void putLong(String key, long value) {
			output.putLong(key, value);
		}

		@Override
		public void putFloat(String key, float value) {
			output.putFloat(key, value);
		}

		@Override
		public void putLongArray(String key, long[] values) {
			output.putLongArray(key, values);
		}

		@Override
		public void putStringList(String key, List<String> values) {
			// Each value becomes its own child holding a "value" field; InputReader.getStringList
			// reads the same field name back, so the two must stay in step.
			ValueOutput.ValueOutputList list = output.childrenList(key);
			for (String value : values) {
				list.addChild().putString("value", value);
			}
		}

		@Override
		public void putUuid(String key, UUID value) {
			// The two 64-bit halves are split high word first. For example, most significant bits
			// 0x0000000100000002 give the ints 1 and 2, and InputReader.getUuid joins them in the
			// same order.
			output.putIntArray(key, new int[] {(int) (value.getMostSignificantBits() >> 32), (int) value.getMostSignificantBits(),
					(int) (value.getLeastSignificantBits() >> 32), (int) value.getLeastSignificantBits()});
		}

		@Override
		public Writer child(String key) {
			return new OutputWriter(output.child(key));
		}

		@Override
		public void remove(String key) {
			// discard is the output's counterpart of removing the key.
			output.discard(key);
		}
	}


	private record InputReader(ValueInput input) implements Reader {
		@Override
		public String getString(String key, String fallback) {
			return input.getStringOr(key, fallback);
		}

		@Override
		public boolean getBoolean(String key, boolean fallback) {
			return input.getBooleanOr(key, fallback);
		}

		@Override
		public int getInt(String key, int fallback) {
			return input.getIntOr(key, fallback);
		}

		@Override
		public long getLong(String key, long fallback) {
			return input.getLongOr(key, fallback);
		}

		@Override
		public float getFloat(String key, float fallback) {
			return input.getFloatOr(key, fallback);
		}

		@Override
		public long[] getLongArray(String key) {
			// As in TagReader, a missing array reads as a fresh empty one.
			return input.getLongArray(key).orElseGet(() -> new long[0]);
		}

		@Override
		public List<String> getStringList(String key) {
			List<String> out = new ArrayList<>();
			for (ValueInput item : input.childrenListOrEmpty(key)) {
				// A child with no "value" field reads as "" rather than being skipped, so the list
				// keeps the length that was written.
				out.add(item.getStringOr("value", ""));
			}
			return out;
		}

		@Override
		public UUID getUuid(String key) {
			// Any array that is not exactly four ints gives null. The low words are masked with
			// 0xFFFFFFFFL so that a negative int does not sign-extend into the high half: for v[1]
			// = -1 only 0xFFFFFFFF is added to the high word v[0] << 32.
			return input.getIntArray(key).filter(v -> v.length == 4)
					.map(v -> new UUID((long) v[0] << 32 | (v[1] & 0xFFFFFFFFL), (long) v[2] << 32 | (v[3] & 0xFFFFFFFFL)))
					.orElse(null);
		}

		@Override
		public Long getLongOrNull(String key) {
			return input.getLong(key).orElse(null);
		}

		@Override
		public String getStringOrNull(String key) {
			return input.getString(key).orElse(null);
		}

		@Override
		public Reader child(String key) {
			// childOrEmpty gives an empty input for a missing key, so every read through the child
			// falls back to its default.
			return new InputReader(input.childOrEmpty(key));
		}
	}
}
