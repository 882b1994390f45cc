package com.daltavex.bitsensorctrlcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.httpserver.HttpServerService;
import com.daltavex.bitsensorctrlcenter.website.Site;

import app.dornevia.web.UserSession;

/** Job 4: the article editor fills the six Ws from the keywords, previews, and publishes the edited draft. */
@RunWith(RobolectricTestRunner.class)
public class ArticlePreviewActivityTest {
    private ArticlePreviewActivity.ArticleDraft published;

    @Subscribe
    public void onDraft(ArticlePreviewActivity.ArticleDraft draft) {
        published = draft;
    }

    @Test
    public void editPreviewAndPublish() {
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), HttpServerService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, bind.getComponent(), Robolectric.setupService(HttpServerService.class).onBind(bind));
        ArticlePreviewActivity editor = Robolectric.buildActivity(ArticlePreviewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ArticlePreviewActivity.class)
                        .putExtra("articleTitle", "Smart car").putExtra("author", "Li Ming")
                        .putExtra("keywords", "me,lab,today,fun,a car,code").putExtra("content", "It drives."))
                .setup().get();
        EditText who = editor.findViewById(R.id.editTextWho);
        assertEquals("me", who.getText().toString());
        assertEquals("code", ((EditText) editor.findViewById(R.id.editTextHow)).getText().toString());
        ((EditText) editor.findViewById(R.id.editTextProgramName)).setText("Smart car 2");
        who.setText("we");

        editor.findViewById(R.id.buttonPreview).performClick();
        assertEquals(View.GONE, editor.findViewById(R.id.layoutEdit).getVisibility());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.webViewPreview).getVisibility());

        EventBus.getDefault().register(this);
        try {
            shadowOf(editor).clickMenuItem(R.id.action_publish);
        } finally {
            EventBus.getDefault().unregister(this);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertTrue(shadowOf(editor).getResultIntent().getBooleanExtra("publish", false));
        assertEquals("Smart car 2", published.title);
        assertEquals("Li Ming", published.author);
        assertEquals("It drives.", published.content);
        assertTrue(published.keywords, published.keywords.startsWith("we"));
    }

    /** The user's own works open through the site's sign-in; a refused one asks to log in again. */
    @Test
    public void refusedSignInOnMinePageIsNoticed() throws Exception {
        Site site = new Site();
        try {
            UserSession account = UserSession.load(RuntimeEnvironment.getApplication());
            account.setUserName("student01");
            account.setPassword("changed");
            account.save();
            Intent bind = new Intent(RuntimeEnvironment.getApplication(), HttpServerService.class);
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    bind, bind.getComponent(), Robolectric.setupService(HttpServerService.class).onBind(bind));
            ArticlePreviewActivity editor = Robolectric.buildActivity(ArticlePreviewActivity.class).setup().get();
            editor.findViewById(R.id.buttonMine).performClick();
            Site.finishPage(editor.findViewById(R.id.webViewMine));
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(UiKit.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                    editor.getString(R.string.alert_login_info_invalid)));
        } finally {
            site.stop();
        }
    }
}
