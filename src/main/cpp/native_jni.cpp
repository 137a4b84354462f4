// native_jni: the JNI side of jp.co.gallarix.hybridapp.LevelDB, over the system's LevelDB.
// A database handle points to a leveldb::DB; an iterator handle points to a copy of the entries
// taken when the iterator was made, so it stays valid after the database is closed.
#include <jni.h>
#include <leveldb/db.h>
#include <leveldb/options.h>
#include <string>
#include <utility>
#include <vector>

namespace {

struct EntryIterator {
  std::vector<std::pair<std::string, std::string>> entries;
  size_t position = 0;
};

leveldb::DB* db(jlong handle) { return reinterpret_cast<leveldb::DB*>(handle); }

std::string toString(JNIEnv* env, jbyteArray bytes) {
  jsize length = env->GetArrayLength(bytes);
  std::string s(static_cast<size_t>(length), '\0');
  env->GetByteArrayRegion(bytes, 0, length, reinterpret_cast<jbyte*>(&s[0]));
  return s;
}

jbyteArray toBytes(JNIEnv* env, const std::string& s) {
  jbyteArray bytes = env->NewByteArray(static_cast<jsize>(s.size()));
  env->SetByteArrayRegion(bytes, 0, static_cast<jsize>(s.size()),
                          reinterpret_cast<const jbyte*>(s.data()));
  return bytes;
}

template <typename T>
T field(JNIEnv* env, jobject object, const char* name, const char* signature);
template <>
jboolean field(JNIEnv* env, jobject object, const char* name, const char* signature) {
  return env->GetBooleanField(object, env->GetFieldID(env->GetObjectClass(object), name, signature));
}
template <>
jint field(JNIEnv* env, jobject object, const char* name, const char* signature) {
  return env->GetIntField(object, env->GetFieldID(env->GetObjectClass(object), name, signature));
}
template <>
jlong field(JNIEnv* env, jobject object, const char* name, const char* signature) {
  return env->GetLongField(object, env->GetFieldID(env->GetObjectClass(object), name, signature));
}

void destroy(jlong handle) { delete db(handle); }

}  // namespace

#define LEVELDB_METHOD(ret, name) \
  extern "C" JNIEXPORT ret JNICALL Java_jp_co_gallarix_hybridapp_LevelDB_##name

LEVELDB_METHOD(jlong, nativeCreateInstance)(JNIEnv* env, jobject, jstring path, jobject options) {
  leveldb::Options dbOptions;
  dbOptions.create_if_missing = field<jboolean>(env, options, "create_if_missing", "Z");
  dbOptions.error_if_exists = field<jboolean>(env, options, "error_if_exists", "Z");
  dbOptions.paranoid_checks = field<jboolean>(env, options, "paranoid_checks", "Z");
  dbOptions.write_buffer_size = static_cast<size_t>(field<jlong>(env, options, "write_buffer_size", "J"));
  dbOptions.max_open_files = field<jint>(env, options, "max_open_files", "I");
  dbOptions.block_size = static_cast<size_t>(field<jlong>(env, options, "block_size", "J"));
  dbOptions.block_restart_interval = field<jint>(env, options, "block_restart_interval", "I");
  dbOptions.max_file_size = static_cast<size_t>(field<jlong>(env, options, "max_file_size", "J"));
  dbOptions.compression = static_cast<leveldb::CompressionType>(field<jint>(env, options, "compression", "I"));
  const char* chars = env->GetStringUTFChars(path, nullptr);
  std::string name(chars);
  env->ReleaseStringUTFChars(path, chars);
  leveldb::DB* opened = nullptr;
  leveldb::Status status = leveldb::DB::Open(dbOptions, name, &opened);
  if (!status.ok()) {
    env->ThrowNew(env->FindClass("java/lang/RuntimeException"), status.ToString().c_str());
    return 0;
  }
  return reinterpret_cast<jlong>(opened);
}

LEVELDB_METHOD(void, nativeClose)(JNIEnv*, jobject, jlong handle) { destroy(handle); }

LEVELDB_METHOD(void, nativeDestroyInstance)(JNIEnv*, jobject, jlong handle) { destroy(handle); }

LEVELDB_METHOD(void, nativePut)(JNIEnv* env, jobject, jlong handle, jbyteArray key, jbyteArray value) {
  if (handle == 0) return;
  db(handle)->Put(leveldb::WriteOptions(), toString(env, key), toString(env, value));
}

LEVELDB_METHOD(jbyteArray, nativeGet)(JNIEnv* env, jobject, jlong handle, jbyteArray key) {
  if (handle == 0) return nullptr;
  std::string value;
  if (!db(handle)->Get(leveldb::ReadOptions(), toString(env, key), &value).ok()) return nullptr;
  return toBytes(env, value);
}

LEVELDB_METHOD(void, nativeDelete)(JNIEnv* env, jobject, jlong handle, jbyteArray key) {
  if (handle == 0) return;
  db(handle)->Delete(leveldb::WriteOptions(), toString(env, key));
}

LEVELDB_METHOD(jlong, nativeNewIterator)(JNIEnv*, jobject, jlong handle) {
  if (handle == 0) return 0;
  EntryIterator* result = new EntryIterator();
  leveldb::Iterator* it = db(handle)->NewIterator(leveldb::ReadOptions());
  for (it->SeekToFirst(); it->Valid(); it->Next()) {
    result->entries.emplace_back(it->key().ToString(), it->value().ToString());
  }
  delete it;
  return reinterpret_cast<jlong>(result);
}

LEVELDB_METHOD(void, nativeDestroyIterator)(JNIEnv*, jobject, jlong iteratorHandle) {
  delete reinterpret_cast<EntryIterator*>(iteratorHandle);
}

LEVELDB_METHOD(jboolean, nativeIteratorHasNext)(JNIEnv*, jobject, jlong iteratorHandle) {
  EntryIterator* it = reinterpret_cast<EntryIterator*>(iteratorHandle);
  return it->position < it->entries.size() ? JNI_TRUE : JNI_FALSE;
}

LEVELDB_METHOD(jobject, nativeIteratorNext)(JNIEnv* env, jobject, jlong iteratorHandle) {
  EntryIterator* it = reinterpret_cast<EntryIterator*>(iteratorHandle);
  if (it->position >= it->entries.size()) {
    env->ThrowNew(env->FindClass("java/util/NoSuchElementException"), nullptr);
    return nullptr;
  }
  const auto& entry = it->entries[it->position++];
  jclass entryClass = env->FindClass("java/util/AbstractMap$SimpleImmutableEntry");
  jmethodID constructor =
      env->GetMethodID(entryClass, "<init>", "(Ljava/lang/Object;Ljava/lang/Object;)V");
  return env->NewObject(entryClass, constructor, toBytes(env, entry.first), toBytes(env, entry.second));
}
