/*
 * Stand-in for libpetravis, the game's native core (world, physics, drawing), which is not part of
 * this project and is not rebuilt. It keeps just enough state for SteinkraftLib's six calls to work:
 * a finger coming down queues the "put" sound, one in the top-right corner asks for the next
 * texture map. It draws nothing and has no world.
 */
#include <jni.h>
#include <stdio.h>

#define SLOTS 4
#define QUEUE 256

static int width, height;
/* Each slot's last x; -1 while no finger is in it. */
static int lastX[SLOTS];
static int sounds[QUEUE];
static int soundHead, soundCount;
static int texToggle = -1;
static int nextTexMap = 1;

/* The SoundPool id of "put", the first sound that SteinkraftActivity.initSounds loads. */
#define SOUND_PUT 1

static void emptyQueues(void)
{
    soundHead = soundCount = 0;
    texToggle = -1;
}

JNIEXPORT void JNICALL Java_com_norsanor_petravis_SteinkraftLib_init(JNIEnv *env, jclass cls,
        jint w, jint h, jstring dataPath, jint language)
{
    const char *path = (*env)->GetStringUTFChars(env, dataPath, NULL);
    int i;
    fprintf(stderr, "petravis: init %d %d %s %d\n", w, h, path, language);
    (*env)->ReleaseStringUTFChars(env, dataPath, path);
    width = w;
    height = h;
    nextTexMap = 1;
    emptyQueues();
    for (i = 0; i < SLOTS; ++i)
        lastX[i] = -1;
}

JNIEXPORT void JNICALL Java_com_norsanor_petravis_SteinkraftLib_shutdown(JNIEnv *env, jclass cls, jint mode)
{
    fprintf(stderr, "petravis: shutdown %d\n", mode);
    emptyQueues();
}

JNIEXPORT void JNICALL Java_com_norsanor_petravis_SteinkraftLib_step(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_com_norsanor_petravis_SteinkraftLib_touch(JNIEnv *env, jclass cls,
        jint x1, jint y1, jint x2, jint y2, jint x3, jint y3, jint x4, jint y4)
{
    int now[SLOTS * 2] = { x1, y1, x2, y2, x3, y3, x4, y4 };
    int i;
    fprintf(stderr, "petravis: touch %d %d %d %d %d %d %d %d\n", x1, y1, x2, y2, x3, y3, x4, y4);
    for (i = 0; i < SLOTS; ++i) {
        int x = now[2 * i], y = now[2 * i + 1];
        if (lastX[i] == -1 && x != -1) {
            if (8 * x >= 7 * width && 8 * y < height) {
                texToggle = nextTexMap;
                nextTexMap = (nextTexMap + 1) % 3;
            } else if (soundCount < QUEUE) {
                sounds[(soundHead + soundCount++) % QUEUE] = SOUND_PUT;
            }
        }
        lastX[i] = x;
    }
}

JNIEXPORT jint JNICALL Java_com_norsanor_petravis_SteinkraftLib_pollSound(JNIEnv *env, jclass cls)
{
    int s;
    if (soundCount == 0)
        return -1;
    s = sounds[soundHead];
    soundHead = (soundHead + 1) % QUEUE;
    --soundCount;
    return s;
}

JNIEXPORT jint JNICALL Java_com_norsanor_petravis_SteinkraftLib_pollTextureToggle(JNIEnv *env, jclass cls)
{
    int t = texToggle;
    texToggle = -1;
    return t;
}
