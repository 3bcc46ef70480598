/* MainActivity's LAN calls. One phone hosts on TCP port 39828 and up to three guests join it. The
 * sockets are non-blocking: lanStatus(), polled by the lobby, moves accepts, connects and reads on.
 * The one message is the host's start, a byte holding its Mega Weapons setting, which every guest
 * keeps in lan_super_weapons for the game to read. */
#include <jni.h>
#include <errno.h>
#include <poll.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <sys/socket.h>

#define LAN(type, name) JNIEXPORT type JNICALL Java_com_alsaro_deadbabiesx_MainActivity_##name
#define LAN_PORT 39828
#define LAN_GUESTS 3

int lan_super_weapons;
static int listener = -1, guests[LAN_GUESTS], guest_count, server = -1, joined, playing;
static char status[200];

/* Closes every socket and leaves a sentence that tells why. */
static void lan_end(const char *format, const char *detail)
{
    if (listener >= 0)
        close(listener);
    if (server >= 0)
        close(server);
    while (guest_count > 0)
        close(guests[--guest_count]);
    listener = server = -1;
    joined = playing = 0;
    snprintf(status, sizeof status, format, detail);
}

LAN(void, lanHost)(JNIEnv *env, jclass cls, jboolean superWeapons)
{
    struct sockaddr_in addr = { .sin_family = AF_INET, .sin_port = htons(LAN_PORT) };
    int on = 1;
    lan_end("%s", "");
    lan_super_weapons = superWeapons;
    listener = socket(AF_INET, SOCK_STREAM | SOCK_NONBLOCK, 0);
    if (listener < 0 || setsockopt(listener, SOL_SOCKET, SO_REUSEADDR, &on, sizeof on) < 0
            || bind(listener, (struct sockaddr *) &addr, sizeof addr) < 0 || listen(listener, 8) < 0)
        lan_end("Could not open port 39828: %s.", strerror(errno));
}

LAN(void, lanJoin)(JNIEnv *env, jclass cls, jstring host)
{
    struct sockaddr_in addr = { .sin_family = AF_INET, .sin_port = htons(LAN_PORT) };
    const char *ip = (*env)->GetStringUTFChars(env, host, NULL);
    lan_end("Connecting to %s...", ip);
    if (!*ip)
        lan_end("%s", "Enter the host's Wi-Fi IP address.");
    else if (inet_pton(AF_INET, ip, &addr.sin_addr) != 1)
        lan_end("\"%s\" is not an IP address, e.g. 192.168.1.20.", ip);
    else if ((server = socket(AF_INET, SOCK_STREAM | SOCK_NONBLOCK, 0)) < 0
            || (connect(server, (struct sockaddr *) &addr, sizeof addr) < 0 && errno != EINPROGRESS))
        lan_end("No LAN room found: %s.", strerror(errno));
    (*env)->ReleaseStringUTFChars(env, host, ip);
}

LAN(void, lanStart)(JNIEnv *env, jclass cls)
{
    unsigned char start = lan_super_weapons;
    if (listener < 0)
        return;
    for (int i = 0; i < guest_count; i++)
        send(guests[i], &start, 1, MSG_NOSIGNAL);
    playing = 1;
}

LAN(void, lanCancel)(JNIEnv *env, jclass cls)
{
    lan_end("%s", "Not in a LAN room.");
}

static void host_poll(void)
{
    unsigned char byte;
    int fd;
    /* A guest that left reads as end of file and is dropped; a fifth phone is turned away. */
    for (int i = 0; i < guest_count; i++) {
        ssize_t got = recv(guests[i], &byte, 1, MSG_DONTWAIT);
        if (got == 0 || (got < 0 && errno != EAGAIN && errno != EWOULDBLOCK)) {
            close(guests[i]);
            guests[i--] = guests[--guest_count];
        }
    }
    while ((fd = accept(listener, NULL, NULL)) >= 0) {
        if (guest_count < LAN_GUESTS)
            guests[guest_count++] = fd;
        else
            close(fd);
    }
    snprintf(status, sizeof status, "HOST: %d of 4 players in the room.", guest_count + 1);
}

static void guest_poll(void)
{
    struct pollfd connected = { .fd = server, .events = POLLOUT };
    unsigned char start;
    int error = 0;
    socklen_t length = sizeof error;
    if (!joined) {
        if (poll(&connected, 1, 0) == 0)
            return;
        getsockopt(server, SOL_SOCKET, SO_ERROR, &error, &length);
        if (error) {
            lan_end("No LAN room found: %s.", strerror(error));
            return;
        }
        joined = 1;
        snprintf(status, sizeof status, "Joined. Waiting for the host to start the match.");
    }
    ssize_t got = recv(server, &start, 1, MSG_DONTWAIT);
    if (got == 1) {
        lan_super_weapons = start;
        playing = 1;
    } else if (got == 0)
        lan_end("%s", "The host closed the room, or it was full.");
    else if (errno != EAGAIN && errno != EWOULDBLOCK)
        lan_end("Connection lost: %s.", strerror(errno));
}

LAN(jstring, lanStatus)(JNIEnv *env, jclass cls)
{
    if (!playing && listener >= 0)
        host_poll();
    else if (!playing && server >= 0)
        guest_poll();
    return (*env)->NewStringUTF(env, playing ? "PLAYING" : status);
}
