/*
 * Uploads one file from disk to an HTTP endpoint with a single PUT per WorkManager run, and
 * decides whether the work succeeds, retries or fails. doWork reads the input Data, validates the
 * URL and file, calls put, and maps the HTTP status to a Result whose output Data is built by
 * answer. While the body streams, put reports progress both through setProgress and as onProgress
 * events on UploadBus. Every run, whatever its outcome, ends with an onDone event carrying the id.
 */
package expo.modules.backgroundupload

import android.content.Context
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sube UNA foto y reporta el resultado + avance a [UploadBus] Y al
 * outputData/progreso del worker.
 *
 * ### Contrato de entrada (inputData)
 * - `id`     String   — id de la foto.
 * - `url`    String   — endpoint PUT.
 * - `file`   String   — `file://` o path absoluto del archivo en disco.
 * - `type`   String   — Content-Type.
 * - `apikey` String   — header `apikey` (opcional).
 *
 * ### Contrato de salida (outputData)
 * - `status`     Int    — código HTTP del PUT (0 si fallo de red).
 * - `body`       String — cuerpo de la respuesta (error), recortado.
 * - `finishedAt` Long   — epoch ms del confirmado (si success).
 *
 * ### Contrato de progreso (setProgress)
 * - `fraction` Float 0..1.
 *
 * Reintentable (5xx/red/408/429) vs. terminal (otros 4xx, falta archivo o url).
 * Se detiene (cooperativo) cuando WM la cancela.
 */
class UploadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    /**
     * Runs on Dispatchers.IO because the whole upload, including file reads and the blocking
     * HttpURLConnection, happens in this coroutine.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val id = inputData.getString(KEY_ID) ?: ""
        val url = inputData.getString(KEY_URL)
        val contentType = inputData.getString(KEY_TYPE) ?: "application/octet-stream"
        val apikey = inputData.getString(KEY_APIKEY) ?: ""
        // fileOf returns null for anything it cannot turn into a local path, so a bad value falls
        // into the missing branch instead of throwing.
        val file = fileOf(inputData.getString(KEY_FILE))

        try {
            when {
                // Negative statuses never come from HTTP, so -2 (no URL) and -1 (missing file)
                // stay distinguishable from real response codes and from 0 for network errors.
                url.isNullOrEmpty() -> Result.failure(answer(-2, "no url"))
                file == null || !file.isFile -> Result.failure(answer(-1, "missing"))
                else -> {
                    val (status, body) = put(id, url, file, contentType, apikey)
                    when {
                        status in 200..299 -> Result.success(answer(status, "", System.currentTimeMillis()))
                        // Timeouts, rate limits and server errors may clear up later, so they go
                        // through the attempt limit; every other non-2xx status fails at once.
                        status == 408 || status == 429 || status >= 500 -> retryOrFail(status, body)
                        else -> Result.failure(answer(status, body))
                    }
                }
            }
        } catch (ce: CancellationException) {
            // Cancelado por WM: no es un error a reintentar, se relanza para que
            // quede marcado como cancelado (onDone se emite en el finally).
            throw ce
        } catch (e: IOException) {
            // Red caída / timeout: a la cola.
            retryOrFail(0, e.javaClass.simpleName)
        } finally {
            // Avisa fin (éxito, reintento, falla o cancelación).
            UploadBus.emit(
                "onDone",
                mapOf(KEY_ID to id),
            )
        }
    }

    /**
     * runAttemptCount starts at 0, so with MAX_ATTEMPTS 10 the run with count 9 gives 9 + 1 >= 10
     * and fails with the last status; at most ten runs happen.
     */
    private fun retryOrFail(lastStatus: Int, body: String): Result =
        if (runAttemptCount + 1 >= MAX_ATTEMPTS) Result.failure(answer(lastStatus, body))
        else Result.retry()

    /**
     * PUT a la URL en UN solo intento, reportando el avance durante la
     * escritura del body por dos canales: [setProgress] (Data del worker) +
     * [UploadBus] (evento). Throttle: ≥2% o 100%.
     */
    private suspend fun put(id: String, url: String, file: File, contentType: String, apikey: String): Pair<Int, String> {
        val conn = URL(url).openConnection() as HttpURLConnection
        try {
            val total = file.length()
            conn.apply {
                requestMethod = "PUT"
                doOutput = true
                connectTimeout = 30_000
                readTimeout = 120_000
                // Fixes Content-Length to the file size and streams without buffering the whole
                // body, so exactly total bytes must be written.
                setFixedLengthStreamingMode(total)
                setRequestProperty("Content-Type", contentType)
                setRequestProperty("x-upsert", "false")
                setRequestProperty("cache-control", "max-age=3600")
                if (apikey.isNotEmpty()) setRequestProperty("apikey", apikey)
            }
            var sent = 0L
            // Starting at -1 makes the first chunk always pass the 2% threshold.
            var lastFrac = -1f
            conn.outputStream.use { out ->
                FileInputStream(file).use { fis ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        // Chequea cancelación entre chunks.
                        if (isStopped) throw CancellationException("stopped")
                        val n = fis.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        sent += n
                        // For a 10 MB file each chunk adds about 0.65%, so a report goes out
                        // roughly every fourth chunk; sent == total forces a final 1.0. An empty
                        // file reads -1 at once and reports no progress.
                        val frac = if (total > 0) sent.toFloat() / total else 1f
                        if (frac - lastFrac >= 0.02f || sent == total) {
                            lastFrac = frac
                            setProgress(Data.Builder().putFloat(KEY_FRACTION, frac).build())
                            UploadBus.emit(
                                "onProgress",
                                mapOf(KEY_ID to id, KEY_FRACTION to frac.toDouble()),
                            )
                        }
                    }
                }
            }
            // Reading the response code finishes the request; connection failures surface here as
            // IOException and become a status 0 retry.
            val status = conn.responseCode
            // errorStream can be null when the server sends no body, so the safe call and orEmpty
            // turn that into an empty string.
            val stream = if (status >= 400) conn.errorStream else conn.inputStream
            val body = stream?.let { s -> s.bufferedReader().use { it.readText() } }.orEmpty()
            return status to body.take(BODY_MAX)
        } finally {
            // Runs on success, exception and cancellation alike, so the connection is released on
            // every path.
            conn.disconnect()
        }
    }

    companion object {
        // Claves de inputData/outputData/progreso; se leen y escriben por nombre.
        const val KEY_ID = "id"
        const val KEY_URL = "url"
        const val KEY_FILE = "file"
        const val KEY_TYPE = "type"
        const val KEY_APIKEY = "apikey"
        const val KEY_STATUS = "status"
        const val KEY_BODY = "body"
        const val KEY_AT = "finishedAt"
        const val KEY_FRACTION = "fraction"
        const val MAX_ATTEMPTS = 10
        private const val BODY_MAX = 600

        fun fileOf(uri: String?): File? {
            if (uri.isNullOrEmpty()) return null
            val path = when {
                uri.startsWith("file://") -> Uri.parse(uri).path
                uri.startsWith("/") -> uri
                else -> null
            } ?: return null
            return File(path)
        }

        /** outputData de respuesta del PUT. */
        fun answer(status: Int, body: String, at: Long = 0L): Data =
            Data.Builder()
                .putInt(KEY_STATUS, status)
                .putString(KEY_BODY, body.take(BODY_MAX))
                .putLong(KEY_AT, at)
                .build()
    }
}
