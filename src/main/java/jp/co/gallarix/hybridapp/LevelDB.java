/*
 * Wraps a native key-value store that is reached through native methods keyed by a long handle.
 * open stores the handle returned by nativeCreateInstance, and the put, get and delete methods
 * pass that handle to native code along with keys and values as byte arrays. iterator() wraps a
 * separate native iterator handle whose entries are Map.Entry pairs of byte arrays; getKeys and
 * getKeyStrings walk those entries and then release the iterator. close releases the store and
 * sets the handle to 0, so later calls pass 0 to native code.
 */
package jp.co.gallarix.hybridapp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

@SuppressWarnings({"WeakerAccess", "SameParameterValue"})
public class LevelDB implements AutoCloseable {

  public static class Options {

    final boolean create_if_missing;
    final boolean error_if_exists;
    final boolean paranoid_checks;
    final long write_buffer_size;
    final int max_open_files;
    final long block_size;
    final int block_restart_interval;
    final long max_file_size;
    final int compression;

    /**
     * Only create_if_missing comes from the caller; the rest are fixed defaults: a 4 MiB write
     * buffer, 4 KiB blocks and 2 MiB files.
     */
    public Options(boolean create_if_missing) {
      this.create_if_missing = create_if_missing;
      this.error_if_exists = false;
      this.paranoid_checks = false;
      this.write_buffer_size = 4194304;
      this.max_open_files = 1000;
      this.block_size = 4096;
      this.block_restart_interval = 16;
      this.max_file_size = 2097152;
      // The value is stored as the enum's position, so here it is 1.
      this.compression = CompressionType.SnappyCompression.ordinal();
    }
  }

  public static class OptionsBuilder {}

  // The order of these constants matters because Options stores ordinal() rather than the constant
  // itself.
  public enum CompressionType {
    NoCompression,
    SnappyCompression,
  }

  public enum Status {
    Ok,
    NotFound,
    Corruption,
    NotSupported,
    InvalidArgument,
    IOError;
  }

  // hasNext and next pass this handle to the enclosing store's native methods.
  public class LevelDBIterator implements Iterator {
    public long handle;

    public LevelDBIterator(long handle) {
      this.handle = handle;
    }

    @Override
    public final void finalize() {
      // iterator() creates instances only for a non-zero native handle. getKeys and getKeyStrings
      // call this once they have walked the iterator; the handle is then 0, which frees nothing.
      LevelDB.this.nativeDestroyIterator(handle);
      handle = 0;
    }

    @Override
    public final Object next() {
      return LevelDB.this.nativeIteratorNext(handle);
    }

    @Override
    public final boolean hasNext() {
      return LevelDB.this.nativeIteratorHasNext(handle);
    }
  }

  // This is 0 after close(); every native call passes it unchanged.
  public long handle;

  public static LevelDB open(String name, Options options) {
    LevelDB self = new LevelDB();
    self.handle = self.nativeCreateInstance(name, options);
    return self;
  }

  @Override
  public final void close() {
    nativeClose(handle);
    handle = 0;
  }

  @Override
  public final void finalize() {
    // After close() this receives 0.
    nativeDestroyInstance(handle);
  }

  public final void putString(String key, String value) {
    // Both strings are encoded with the platform default charset, which matches the decoding in
    // getString and getKeyStrings.
    nativePut(handle, key.getBytes(), value.getBytes());
  }

  public final void deleteString(String key) {
    nativeDelete(handle, key.getBytes());
  }

  public final void deleteBytes(byte[] key) {
    nativeDelete(handle, key);
  }

  public final Iterator iterator() {
    long iteratorHandle = nativeNewIterator(handle);
    // Returns null when native code reports a zero handle.
    if (0 != iteratorHandle) return new LevelDBIterator(iteratorHandle);
    return null;
  }

  public final String getString(String key) {
    byte[] value = nativeGet(handle, key.getBytes());
    // A null from native code is passed through as null instead of being decoded.
    return (value != null) ? new String(value) : null;
  }

  public final byte[] getBytes(byte[] key) {
    return nativeGet(handle, key);
  }

  // The synchronized modifier makes this and getKeyStrings exclusive with each other on this
  // instance; the other methods are not synchronized.
  public final synchronized ArrayList getKeys() {
    ArrayList<byte[]> keys = new ArrayList<>();
    Iterator iterator = iterator();
    while (iterator.hasNext()) {
      // Only the key of each entry is kept, and the value array is dropped.
      byte[] key = (byte[]) ((Map.Entry) iterator.next()).getKey();
      keys.add(key);
    }
    ((LevelDBIterator) iterator).finalize();
    return keys;
  }

  public final synchronized ArrayList getKeyStrings() {
    ArrayList<String> keys = new ArrayList<>();
    Iterator iterator = iterator();
    while (iterator.hasNext()) {
      byte[] key = (byte[]) ((Map.Entry) iterator.next()).getKey();
      keys.add(new String(key));
    }
    ((LevelDBIterator) iterator).finalize();
    return keys;
  }

  private native void nativeClose(long handle);

  private native void nativePut(long handle, byte[] key, byte[] value);

  private native void nativeDestroyInstance(long handle);

  private native void nativeDestroyIterator(long handle);

  private native byte[] nativeGet(long handle, byte[] key);

  private native long nativeCreateInstance(String path, Options options);

  private native void nativeDelete(long handle, byte[] key);

  private native long nativeNewIterator(long handle);

  private native Map.Entry<byte[], byte[]> nativeIteratorNext(long iteratorHandle);

  private native boolean nativeIteratorHasNext(long iteratorHandle);
}
