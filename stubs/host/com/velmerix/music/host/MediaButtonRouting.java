package com.velmerix.music.host;

// The Android host's media-session service, for media buttons: Robolectric's session manager is
// an empty proxy, so a MediaController's dispatchMediaButtonEvent reaches no session. These two
// shadows remember each MediaSession by its token and hand a controller's media-button event to
// that session's callback, as the system does (MediaButtonReceiver.handleIntent dispatches this
// way). Test class path only; a test asks for them with
// @Config(shadows = {MediaButtonRouting.Session.class, MediaButtonRouting.Controller.class}).

import android.content.Context;
import android.content.Intent;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.os.Bundle;
import android.os.Process;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MediaButtonRouting {
    private static final Map<MediaSession.Token, MediaSession> SESSIONS = new ConcurrentHashMap<>();

    private MediaButtonRouting() {
    }

    @Implements(MediaSession.class)
    public static class Session extends ShadowMediaSession {
        @RealObject
        private MediaSession session;

        @Implementation
        @Override
        protected void __constructor__(Context context, String tag) {
            super.__constructor__(context, tag);
            SESSIONS.put(session.getSessionToken(), session);
        }

        @Implementation
        protected void __constructor__(Context context, String tag, Bundle sessionInfo) {
            Shadow.invokeConstructor(MediaSession.class, session, ClassParameter.from(Context.class, context),
                    ClassParameter.from(String.class, tag), ClassParameter.from(Bundle.class, sessionInfo));
            SESSIONS.put(session.getSessionToken(), session);
        }
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @RealObject
        private MediaController controller;

        @Implementation
        protected boolean dispatchMediaButtonEvent(KeyEvent keyEvent) {
            MediaSession session = SESSIONS.get(controller.getSessionToken());
            if (session == null || !KeyEvent.isMediaSessionKey(keyEvent.getKeyCode())) {
                return false;
            }
            Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, keyEvent);
            MediaSessionManager.RemoteUserInfo caller = new MediaSessionManager.RemoteUserInfo(
                    "com.android.systemui", Process.myPid(), Process.myUid());
            ReflectionHelpers.callInstanceMethod(session, "dispatchMediaButton",
                    ClassParameter.from(MediaSessionManager.RemoteUserInfo.class, caller),
                    ClassParameter.from(Intent.class, intent));
            return true;
        }
    }
}
