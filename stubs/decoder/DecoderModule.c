/*
 * DecoderModule.c - stand-in for the proprietary native barcode decoder
 * (libDecoderModule.so) used by com.MeltaRa.coresdk.DecoderModule.
 *
 * The real library is not available, so this replacement is backed by zbar.
 * decode() scans the first width*height bytes of `data` as an 8-bit
 * greyscale (Y800) frame and keeps the first symbol allowed by the
 * `barcodetypes` mask:
 *   - ZBAR_QRCODE            -> type 0x1  (allowed when barcodetypes & 0x1)
 *   - any other zbar symbol  -> type 0x10 ("1D", allowed when barcodetypes & 0x10)
 * On success the symbol's exact data bytes and mapped type are stored and 0 is
 * returned; otherwise (nothing allowed found, bad input) the stored result is
 * cleared and 1 is returned. getDecodedVal()/getBarcodeType() return the
 * stored bytes (empty array if none) and type (0 if none).
 *
 * Build: gcc -shared -fPIC -O2 -Wall -I$JAVA_HOME/include \
 *          -I$JAVA_HOME/include/linux -o libDecoderModule.so DecoderModule.c -lzbar
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <zbar.h>

#define TYPE_QR 0x1
#define TYPE_1D 0x10

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static unsigned char *g_val = NULL;   /* stored value bytes (malloc'd) */
static size_t g_len = 0;
static int g_type = 0;

/* Replace the stored result; call with g_lock held. val may be NULL. */
static void store_result(const char *val, size_t len, int type)
{
    free(g_val);
    g_val = NULL;
    g_len = 0;
    g_type = 0;
    if (val == NULL)
        return;
    g_val = malloc(len ? len : 1);
    if (g_val == NULL)
        return;
    memcpy(g_val, val, len);
    g_len = len;
    g_type = type;
}

static void clear_result(void)
{
    pthread_mutex_lock(&g_lock);
    store_result(NULL, 0, 0);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jint JNICALL
Java_com_MeltaRa_coresdk_DecoderModule_decode(JNIEnv *env, jclass cls,
        jbyteArray data, jint width, jint height, jint barcodetypes,
        jboolean cropped)
{
    zbar_image_scanner_t *scanner;
    zbar_image_t *image;
    const zbar_symbol_t *sym;
    unsigned char *copy;
    size_t n;
    int type = 0, found;

    (void)cls;
    (void)cropped; /* accepted and ignored: the whole frame is always scanned */

    if (data == NULL || width <= 0 || height <= 0) {
        clear_result();
        return 1;
    }
    n = (size_t)width * (size_t)height;
    if ((size_t)(*env)->GetArrayLength(env, data) < n) {
        clear_result();
        return 1;
    }
    copy = malloc(n);
    if (copy == NULL) {
        clear_result();
        return 1;
    }
    /* Copy only the luminance (first width*height bytes); no pinning. */
    (*env)->GetByteArrayRegion(env, data, 0, (jsize)n, (jbyte *)copy);
    if ((*env)->ExceptionCheck(env)) {
        free(copy);
        clear_result();
        return 1;
    }

    scanner = zbar_image_scanner_create();
    zbar_image_scanner_set_config(scanner, 0, ZBAR_CFG_ENABLE, 1);
    image = zbar_image_create();
    zbar_image_set_format(image, zbar_fourcc('Y', '8', '0', '0'));
    zbar_image_set_size(image, (unsigned)width, (unsigned)height);
    /* zbar_image_free_data frees `copy` when the image is destroyed. */
    zbar_image_set_data(image, copy, n, zbar_image_free_data);

    sym = NULL;
    if (zbar_scan_image(scanner, image) > 0) {
        for (sym = zbar_image_first_symbol(image); sym != NULL;
             sym = zbar_symbol_next(sym)) {
            type = zbar_symbol_get_type(sym) == ZBAR_QRCODE ? TYPE_QR : TYPE_1D;
            if (barcodetypes & type)
                break;
        }
    }

    pthread_mutex_lock(&g_lock);
    if (sym != NULL)
        store_result(zbar_symbol_get_data(sym),
                     zbar_symbol_get_data_length(sym), type);
    else
        store_result(NULL, 0, 0);
    found = g_val != NULL;
    pthread_mutex_unlock(&g_lock);

    zbar_image_destroy(image);
    zbar_image_scanner_destroy(scanner);
    return found ? 0 : 1;
}

JNIEXPORT jbyteArray JNICALL
Java_com_MeltaRa_coresdk_DecoderModule_getDecodedVal(JNIEnv *env, jclass cls)
{
    jbyteArray out;

    (void)cls;
    pthread_mutex_lock(&g_lock);
    out = (*env)->NewByteArray(env, (jsize)g_len);
    if (out != NULL && g_len > 0)
        (*env)->SetByteArrayRegion(env, out, 0, (jsize)g_len, (const jbyte *)g_val);
    pthread_mutex_unlock(&g_lock);
    return out;
}

JNIEXPORT jint JNICALL
Java_com_MeltaRa_coresdk_DecoderModule_getBarcodeType(JNIEnv *env, jclass cls)
{
    jint t;

    (void)env;
    (void)cls;
    pthread_mutex_lock(&g_lock);
    t = g_type;
    pthread_mutex_unlock(&g_lock);
    return t;
}
