/*
 * Tests the menu's tweet row and log-out row against TwitterStandIn, which setUp starts and clears
 * so each test begins with no posts. A tweet while logged out opens a sign-in page; following that
 * page's redirect gives the callback that is handed to the main activity, which then stores the
 * token and posts a PNG of the main screen. Work that finishes off the main thread is waited for
 * with await.
 */
package jp.pritelin.mirai.view;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;

import jp.pritelin.mirai.MainScreen;
import jp.pritelin.mirai.R;
import jp.pritelin.mirai.stubs.TwitterStandIn;
import jp.pritelin.mirai.util.PreferencesManager;
import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TweetTest {
    TwitterStandIn twitter;
    MainScreen main;

    @Before
    public void setUp() {
        twitter = TwitterStandIn.start();
        twitter.clear();
        main = new MainScreen();
    }

    /** Picks the tweet row, and the main screen shows again and draws its next frame. */
    void tweet() {
        MenuActivity menu = MenuTest.openMenu(main);
        // The pause before the row and the resume and frame after it follow what the phone does
        // when the menu covers the main screen and then closes.
        main.controller.pause();
        MainScreen.clickRow(menu, 8);
        assertTrue(menu.isFinishing());
        main.controller.resume();
        main.frames(1);
    }

    static <T> T await(Callable<T> condition) throws Exception {
        // Up to 200 tries with 50 ms sleeps, about 10 seconds; each try runs the main looper
        // first, and a value counts only when it is neither null nor Boolean.FALSE.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** The sign-in page that the app opened sends the browser back to the app. */
    String signIn(String page) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(page).openConnection();
        // Redirects are not followed, so the 302's Location, the app's callback with its query,
        // can be returned as it is.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    Intent authorizationPage() throws Exception {
        return await(() -> shadowOf(main.activity).getNextStartedActivity());
    }

    String toast() throws Exception {
        return await(ShadowToast::getTextOfLatestToast);
    }

    @Test
    public void whenLoggedOutATweetLogsInStoresTheTokenEncryptedAndPostsTheScreen() throws Exception {
        tweet();
        Intent page = authorizationPage();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // The callback is delivered as a new intent to the running main activity, as a browser
        // returning to the app would.
        main.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(signIn(page.getDataString()))));

        assertEquals(main.activity.getString(R.string.tweet_done), toast());
        assertEquals(1, twitter.statuses().size());
        TwitterStandIn.Posted posted = twitter.statuses().get(0);
        assertEquals(main.activity.getString(R.string.tweet_text), posted.text);
        ByteBuffer png = ByteBuffer.wrap(posted.media);
        // A PNG starts with the byte 0x89 and the letters P, N, G.
        assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, new byte[] { png.get(0), png.get(1), png.get(2), png.get(3) });
        // The IHDR width and height are big-endian ints at offsets 16 and 20, after the 8-byte
        // signature and the chunk's 4-byte length and 4-byte type; ByteBuffer reads big-endian by
        // default.
        assertEquals(MainScreen.WIDTH, png.getInt(16));
        assertEquals(MainScreen.HEIGHT, png.getInt(20));

        SharedPreferences settings = MainActivity.getSharedPreferences();
        assertEquals("available", PreferencesManager.getAccountLoginStatus(settings));
        String token = PreferencesManager.getOAuthToken(settings);
        assertTrue(token.startsWith("1-"));
        // Neither the token nor its secret appears in the raw stored values, so they are not
        // stored as plain text.
        assertFalse(settings.getAll().toString().contains(token));
        assertFalse(settings.getAll().toString().contains(PreferencesManager.getOAuthTokenSecret(settings)));
    }

    /** Logs in as the app does, without the app's tweet. */
    void logIn() throws Exception {
        Twitter client = new TwitterFactory().getInstance();
        // The request uses the app's own callback, so the redirect carries the oauth_verifier that
        // the access token needs.
        RequestToken request = client.getOAuthRequestToken(MainActivity.TWITTER_CALLBACK);
        String verifier = Uri.parse(signIn(request.getAuthorizationURL())).getQueryParameter("oauth_verifier");
        PreferencesManager.setAccessToken(MainActivity.getSharedPreferences(), client.getOAuthAccessToken(request, verifier));
    }

    @Test
    public void whenLoggedInATweetPostsWithoutLoggingIn() throws Exception {
        logIn();
        tweet();
        assertEquals(main.activity.getString(R.string.tweet_done), toast());
        assertEquals(1, twitter.statuses().size());
        // With a token already stored, no sign-in page is opened.
        assertNull(shadowOf(main.activity).getNextStartedActivity());
    }

    @Test
    public void logOutRemovesTheTokenAfterConfirmingAndTheNextTweetLogsInAgain() throws Exception {
        logIn();
        MenuActivity menu = MenuTest.openMenu(main);
        MainScreen.clickRow(menu, 9);
        // The negative button keeps the login.
        MainScreen.answer(-1, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("available", PreferencesManager.getAccountLoginStatus(MainActivity.getSharedPreferences()));

        MainScreen.clickRow(menu, 9);
        MainScreen.answer(-1, AlertDialog.BUTTON_POSITIVE);
        assertEquals("", PreferencesManager.getAccountLoginStatus(MainActivity.getSharedPreferences()));
        assertEquals(menu.getString(R.string.logout_done), ShadowToast.getTextOfLatestToast());

        tweet();
        // Signing in again asks for a fresh authorization page, and nothing is posted before it is
        // used.
        assertTrue(authorizationPage().getDataString().contains("oauth_token="));
        assertTrue(twitter.statuses().isEmpty());
    }
}
