package com.galvivo.core.cache

import android.os.Handler
import android.os.Looper
import android.util.LruCache
import com.galvivo.core.Configuration
import com.galvivo.core.HiveCoreInitializer
import com.galvivo.core.Logger
import java.io.File
import java.security.MessageDigest
import java.util.Queue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 하이브 리소스 로더
 *
 * 하이브 서버에 필요한 자원을 요청하고 관리하는 클래스.
 * 아래 작업을 선순위로 처리 후 작업을 수행한다.
 *
 * 1. 디스크 캐싱 : 하이브 서버에 리소스 요청 시 반드시 필요한 처리 (파일 임시 저장)
 * 2. 메모리 캐싱 : 이미지 중복 요청 시 사용하기 위한 처리 (앱 내부에 리소스 임시 저장)
 * 3. 스레드 갯수 제어 : 이미지 요청을 가용 스레드 수 만큼 처리하기 한 처리.
 *                      스레드는 사용 중 이거나 또는 요청에 대한 응답으로 회수된다.
 */
object HiveResourceLoader {
    private val taskQueue: Queue<HiveResourceRequestData> by lazy { ConcurrentLinkedDeque() }
    private val AVAILABLE_THREAD_COUNT = Runtime.getRuntime().availableProcessors()
    /**
     * Each worker shares this fixed pool, sized to the processor count. All cache work, queue
     * offers and delay timers run on the same threads.
     */
    private val dispatcher = Executors.newFixedThreadPool(AVAILABLE_THREAD_COUNT).asCoroutineDispatcher()
    
    // MEMORY_CACHE_MAX_SIZE : Max Memory / 8
    private val MEMORY_CACHE_MAX_SIZE = Runtime.getRuntime().maxMemory() / 8
    /**
     * The LRU limit is counted in bytes because sizeOf returns the array length. For example, a
     * 256 MB heap gives a 32 MB cache.
     */
    private val memoryCache = HiveLruCache(MEMORY_CACHE_MAX_SIZE.toInt())
    
    /**
     * If the init context is not ready when this object is first touched, the path becomes
     * "/hiveresourceloader" at the filesystem root. The path is fixed once for the life of the
     * process.
     */
    private val DISK_CACHE_PATH = (if (HiveCoreInitializer.isInitContextInitialized()) HiveCoreInitializer.initContext.cacheDir.path else "") + "/hiveresourceloader"
    private val DISK_CACHE_MAX_SIZE = 128 * 1024 * 1024L // 128 MB
    private val diskCacheDir = File(DISK_CACHE_PATH)
    private var diskCacheSize: Long = 0L
    private val diskCacheAccessCount = ConcurrentHashMap<String, Int>()

    private val workers = Array(AVAILABLE_THREAD_COUNT) {
        HiveResourceWorker(
            loader = this,
            dispatcher = dispatcher
        )
    }
    
    /**
     * 리소스 로드 지연 플래그
     */
    private var isDelayed = false
    @Volatile
    internal var delayCount = 0
    internal fun isDelayed(): Boolean = delayCount > 0

    init {
        val initializeLog = """
            
            [HiveResourceLoader] Created.
            Available Thread Count: $AVAILABLE_THREAD_COUNT
            / Memory Cache Available: ${MEMORY_CACHE_MAX_SIZE / 1024 / 1024} MB
            
        """.trimIndent()
        Logger.d(initializeLog)

        try {
            if (diskCacheDir.exists()) {
                // An existing directory is scanned once so the size limit counts files left by
                // earlier runs.
                diskCacheSize = diskCacheSize(diskCacheDir)
            } else {
                diskCacheDir.mkdirs()
            }

            Logger.d("[HiveResourceLoader] Make disk cache dir success: $DISK_CACHE_PATH")
        } catch (e: Exception) {
            Logger.e("[HiveResourceLoader] Make disk cache dir failed: $e")
        }
    }

    /**
     * 하이브 서버 리소스 즉시 요청
     * @param url 요청할 URL
     * @return ByteArray
     */
    fun loadResourceImmediately(url: String): ByteArray? {
        // Cached bytes are returned at once. On a miss the URL is only queued without starting
        // workers, so it is fetched when a later request calls doWork, and the caller gets null
        // this time.
        val finded = readCache(url)

        if (finded == null) {
            offerTaskQueue(
                offer = Offer.OfferOnly,
                url = url,
                listener = null
            )
        }

        return finded
    }

    /**
     * 하이브 서버 리소스 우선 요청
     * @param url 요청할 URL
     * @param listener 로딩 상태 리스너
     * @param handler Tread Handler
     */
    fun loadResourceFirst(url: String, listener: HiveResourceLoadingListener?, handler: Handler = Handler(Looper.getMainLooper())) {
        offerTaskQueue(
            offer = Offer.First,
            url = url,
            listener =  listener,
            handler = handler
        )
    }

    /**
     * 하이브 서버 리소스 요청
     * @param url 요청할 URL
     * @param listener 로딩 상태 리스너
     * @param handler Tread Handler
     */
    fun loadResource(url: String, listener: HiveResourceLoadingListener?, handler: Handler = Handler(Looper.getMainLooper())) {
        offerTaskQueue(
            offer = Offer.OfferWork,
            url = url,
            listener =  listener,
            handler = handler
        )
    }

    /**
     * 워커 지연 처리
     * @param delayMillis delay time millis
     */
    fun delayed(delayMillis: Long = Configuration.connectTimeoutSeconds * 1000L) {
        // delayCount is raised on the caller's thread and lowered on a pool thread, both under the
        // loader's lock. isDelayed stays true while any delay started here is still running.
        Logger.d("[HiveResourceLoader] delayed. ($delayMillis millis) / Count: ${synchronized(this@HiveResourceLoader) { ++delayCount }}")

        CoroutineScope(dispatcher).launch {
            delay(delayMillis)
            synchronized(this@HiveResourceLoader) { delayCount-- }
        }
    }

    private enum class Offer {
        First,
        OfferWork,
        OfferOnly
    }

    /**
     * 작업 큐에 요청 추가 (코루틴 큐 내부용)
     * @param offer 요청 후 행동
     * @param url 요청할 URL
     * @param listener 로딩 상태 리스너
     * @param handler Tread Handler
     */
    private fun offerTaskQueue(
        offer: Offer = Offer.OfferWork,
        url: String,
        listener: HiveResourceLoadingListener?,
        handler: Handler = Handler(Looper.getMainLooper())
    ) {
        CoroutineScope(dispatcher).launch {
            // A blank URL is rejected inside the coroutine. The listener is then called on the
            // caller's handler, never on the pool thread.
            if (url.isBlank()) {
                handler.post {
                    listener?.onLoadingFailed(url, "loadImage url is empty")
                    Logger.w("[HiveResourceLoader] loadImage url is empty")
                }
                return@launch
            }
            
            when (offer) {
                Offer.First -> {
                    // taskQueue is created as a ConcurrentLinkedDeque, so this branch is the one
                    // taken. offerFirst puts the request ahead of everything already waiting.
                    if (taskQueue is ConcurrentLinkedDeque<HiveResourceRequestData>) {
                        Logger.d("[HiveResourceLoader] loadImage first: $url")
                        (taskQueue as ConcurrentLinkedDeque<HiveResourceRequestData>).offerFirst(HiveResourceRequestData(handler, url, listener))
                    } else {
                        Logger.d("[HiveResourceLoader] loadImage: $url")
                        taskQueue.offer(HiveResourceRequestData(handler, url, listener))
                    }

                    doWork()
                }
                Offer.OfferWork -> {
                    Logger.d("[HiveResourceLoader] loadImage: $url")

                    offerTaskQueue(HiveResourceRequestData(handler, url, listener))

                    doWork()
                }
                Offer.OfferOnly -> {
                    Logger.d("[HiveResourceLoader] loadImage OfferOnly: $url")
                    
                    offerTaskQueue(HiveResourceRequestData(handler, url, listener))
                }
            }
        }
    }

    /**
     * 작업 큐에 요청 추가 (현재 코루틴 큐용)
     * @param requestData 요청 내용
     */
    internal fun offerTaskQueue(requestData: HiveResourceRequestData) {
        taskQueue.offer(requestData)
    }

    /**
     * 작업 큐 가장 앞에 있는 아이템 반환
     * @return HiveResourceRequestData
     */
    internal fun peekTaskQueue() = taskQueue.peek()

    /**
     * 작업 큐 가장 앞에 있는 아이템 반환 및 삭제
     * @return HiveResourceRequestData
     */
    internal fun pollTaskQueue() = taskQueue.poll()

    /**
     * 캐시된 리소스 읽기
     * @param url 리소스 URL
     * @return ByteArray
     */
    internal fun readCache(url: String): ByteArray? {
        if (url.isBlank())
            return null

        val hashUrl = makeToSHA256(url)

        return when (hashUrl.isNullOrBlank()) {
            true -> {
                Logger.w("[HiveResourceLoader] readDiskCache invalid hash string: $hashUrl")
                null
            }
            false -> {
                // Counting runs in its own coroutine, so the returned bytes never wait for it, and
                // a recycle that happens right away may not see the latest count yet.
                CoroutineScope(dispatcher).launch {
                    // 접근 횟수 증가
                    synchronized(diskCacheAccessCount) {
                        if (diskCacheAccessCount[hashUrl] == null) {
                            diskCacheAccessCount[hashUrl] = 1
                        } else {
                            // The read and the write run together under the map's lock, so
                            // concurrent reads of the same URL on different pool threads do not
                            // lose a count.
                            diskCacheAccessCount[hashUrl] = diskCacheAccessCount[hashUrl]!! + 1
                        }
                    }
                }

                // Memory is checked before disk. A disk hit is copied into the memory cache by
                // readDiskCache, so the next read of the same URL skips file I/O.
                readMemoryCache(hashUrl) ?: readDiskCache(hashUrl, url)
            }
        }
    }
    
    /**
     * 등록 캐시에서 해당 URL 검색 및 반환
     * @param hashUrl 찾을 리소스 URL의 hash 값
     * @return ByteArray
     */
    private fun readMemoryCache(hashUrl: String) = with (memoryCache) {
        // get is called twice. An entry evicted between the two calls returns null, which callers
        // already treat as a miss.
        return@with if (get(hashUrl) != null) get(hashUrl) else null
    }
    
    /**
     * 디스크 캐시에서 해당 URL 검색 및 반환
     * @param hashUrl 찾을 리소스 URL의 hash 값
     * @param url 찾을 리소스 URL (디버깅용)
     * @return ByteArray
     */
    private fun readDiskCache(hashUrl: String, url: String): ByteArray? {
        val file = File("$DISK_CACHE_PATH/$hashUrl")

        return when (file.exists()) {
            true -> {
                return@readDiskCache try {
                    file.readBytes().also {
                        writeMemoryCache(hashUrl, it)
                    }
                } catch (e: Exception) {
                    Logger.w("[HiveResourceLoader] read file failed: $e")
                    null
                }
            }
            else -> {
                Logger.d("[HiveResourceLoader] not found disk cache file (not exception) : $url")
                null
            }
        }
    }

    /**
     * 리소스 캐시
     * @param url 리소스 URL
     * @param data 리소스 데이터
     */
    internal fun writeCache(url: String, data: ByteArray?) {
        CoroutineScope(dispatcher).launch {
            if (url.isNotBlank() && data != null) {
                val hashUrl = makeToSHA256(url)

                when (hashUrl.isNullOrBlank()) {
                    true -> {
                        Logger.w("[HiveResourceLoader] writeDiskCache invalid hash string: $hashUrl")
                    }
                    false -> {
                        writeMemoryCache(hashUrl, data)
                        writeDiskCache(url, hashUrl, data)
                    }
                }
            }
        }
    }
    
    /**
     * 등록 캐시
     * @param hashUrl 리소스 URL의 hash 값
     * @param data 리소스 데이터
     */
    private fun writeMemoryCache(hashUrl: String, data: ByteArray) {
        memoryCache.put(hashUrl, data)
    }
    
    /**
     * 디스크 캐시 기록
     * @param url 리소스 URL (디버깅용)
     * @param hashUrl 리소스 URL의 hash 값
     * @param data 리소스 데이터
     */
    private fun writeDiskCache(url: String, hashUrl: String, data: ByteArray) {
        val file = File("$DISK_CACHE_PATH/$hashUrl")

        try {
            if (file.parentFile?.exists() == false) {
                file.parentFile?.mkdirs()
            }
            if (file.exists() == false) {
                file.createNewFile()
            }
        } catch (e: Exception) {
            Logger.w("[HiveResourceLoader] create file failed: $e")
            return
        }

        // The limit is checked before the new data is added, so the cache can end up above 128 MB
        // by up to one file's size until the next write triggers recycling.
        if (diskCacheSize > DISK_CACHE_MAX_SIZE) {
            diskCacheRecycle()
        }
        
        try {
            file.writeBytes(data)
            // The size grows by the full data length even when an existing file with the same hash
            // is overwritten, so repeated writes of one URL inflate the total until the next
            // rescan.
            synchronized(this) { diskCacheSize += data.size }

            Logger.d("[HiveResourceLoader] write file cached: $url")
        } catch (e: Exception) {
            Logger.w("[HiveResourceLoader] write file failed: $e")
        }
    }

    /**
     * 코루틴 요청 작업
     */
    private fun doWork() {
        workers.forEach { it.work() }
    }

    /**
     * 문자열의 SHA-256 해시 (16진수 문자열, 실패 시 null)
     */
    private fun makeToSHA256(str: String): String? {
        // The result starts empty and each byte adds two lowercase hex digits, giving 64
        // characters. It is null only if the digest fails, which callers treat as an invalid key.
        var hashStr: String? = ""
        try {
            val md = MessageDigest.getInstance("SHA-256")
            // toByteArray uses UTF-8, so the same URL always maps to the same file name.
            md.update(str.toByteArray())
            val byteData = md.digest()
            byteData.forEach {
                hashStr += String.format("%02x",it)
            }
        } catch (e: Exception) {
            Logger.w("[HiveResourceLoader] makeToSHA256()\ne: ${e.message}")
            hashStr = null
        }
        return hashStr
    }

    private class HiveLruCache(maxSize: Int): LruCache<String, ByteArray>(maxSize) {
        /**
         * Entries are weighed by byte length, so the cache limit is a byte budget rather than an
         * entry count.
         */
        override fun sizeOf(key: String, value: ByteArray) = value.size
    }

    /**
     * 디렉터리 전체 파일 크기 합산 (처음 보는 파일은 접근 횟수 0으로 등록)
     */
    private fun diskCacheSize(dir: File): Long {
        var size: Long = 0
        try {
            dir.let {
                if (it.isDirectory) {
                    val files = it.listFiles()
                    files?.forEach { file ->
                        size += if (file.isDirectory) {
                            // Subdirectories are added recursively, but only the names of plain
                            // files get access-count entries.
                            diskCacheSize(file)
                        } else {
                            if (diskCacheAccessCount.containsKey(file.name) == false) {
                                diskCacheAccessCount[file.name] = 0
                            }

                            file.length()
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Logger.e("[HiveResourceLoader] Disk cache size error: $e")
        }

        Logger.d("[HiveResourceLoader] Disk cache size: $size (${size / 1024 / 1024} MB)")

        return size
    }

    /**
     * 접근 횟수가 적은 파일부터 삭제하여 최대 크기의 60% 미만으로 줄임
     */
    @Synchronized
    private fun diskCacheRecycle() {
        Logger.d("[HiveResourceLoader] Disk cache size overflow. Now delete cache files.")

        // Files are deleted in ascending access count, so rarely read entries go first; ties keep
        // the map's iteration order. Deletion stops once the tracked size falls below 60% of the
        // maximum, e.g. under about 76.8 MB for the 128 MB limit.
        for (item in diskCacheAccessCount.toList().sortedBy { (_, value) -> value }.toMap()) {
            try {
                val key = item.key
                val file = File("$DISK_CACHE_PATH/$key")

                if (file.exists()) {
                    val length = file.length()

                    file.delete()
                    // The count is reset rather than removed, so a deleted key stays in the map
                    // and is revisited by later recycles.
                    diskCacheAccessCount[key] = 0
                    diskCacheSize -= length

                    Logger.d("[HiveResourceLoader] Disk cache recycling. : $length")
                }
            } catch (e: Exception) {
                Logger.w("[HiveResourceLoader] DiskCacheRecycle failed: $e")
                continue
            }

            if (diskCacheSize < DISK_CACHE_MAX_SIZE * 0.6) {
                break
            }
        }

        Logger.d("[HiveResourceLoader] Disk cache recycled. cache size: $diskCacheSize Byte")

        // The running total is replaced by a fresh scan of the directory, because files with no
        // access-count entry are never deleted or subtracted above. The scan also registers every
        // file it finds with count 0.
        diskCacheSize = diskCacheSize(diskCacheDir)
    }
}
