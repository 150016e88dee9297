/*
 * Robolectric tests that drive the study dialog end to end against a loopback ApiServer and check
 * what reached that server. setUp resets the Plotline singleton, starts the server, builds a
 * FragmentActivity, initialises Plotline against the server's url and waits until the study store
 * holds studies. Each test then opens a StudyModalDialog, by tracking an event or through
 * showMockStudy, and clicks its views. Between clicks it runs the main looper so posted and
 * delayed UI work happens. It then asserts on the dialog's texts and on the requests the server
 * recorded under submitStudyAnswer, sendEvent and sendUserAttributes.
 */
package so.plotline.insights;

import static org.junit.Assert.*;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.talvarex.apistub.ApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import so.plotline.insights.Modal.StudyModalDialog;

/** S6: a study triggered by an event, answered step by step through its dialog. */
@RunWith(RobolectricTestRunner.class)
public class StudyModalTest {
    ApiServer server;
    FragmentActivity activity;

    @Before
    public void setUp() throws Exception {
        // Clears the static instance before init runs, so getInstance in this test refers to the
        // instance built against this test's server.
        Plotline.instance = null;
        server = ApiServer.start();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Plotline.init(activity, "studies", "driver-7", server.url());
        // Tracking before the studies are stored could leave the event with no study to match, so
        // setUp blocks here until the store is non-empty.
        until(() -> !Plotline.getInstance().getStudyStore().studies.isEmpty());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls for up to 10 s of wall-clock time and accepts any result that is neither null nor
     * Boolean.FALSE. A Supplier<Boolean> therefore ends the wait on true, and a list or dialog is
     * returned as it is. On timeout it throws AssertionError, which fails the test.
     */
    static <T> T until(Supplier<T> value) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // The looper is drained before each read so that work posted to the main thread, such
            // as network callbacks, is visible to the supplier.
            ShadowLooper.idleMainLooper();
            T v = value.get();
            if (v != null && !Boolean.FALSE.equals(v)) return v;
            // The real sleep gives the server's and the SDK's background threads time to progress;
            // idling the looper alone does not move them.
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    StudyModalDialog openStudy() throws InterruptedException {
        Plotline.track("survey_open");
        // Both checks are needed: the latest dialog could be another kind, or a study dialog not
        // yet or no longer showing.
        return until(() -> ShadowDialog.getLatestDialog() instanceof StudyModalDialog && ShadowDialog.getLatestDialog().isShowing()
                ? (StudyModalDialog) ShadowDialog.getLatestDialog() : null);
    }

    static void tap(Dialog d, int containerId, int child) {
        ((ViewGroup) d.findViewById(containerId)).getChildAt(child).performClick();
        // The clock is advanced 600 ms, not just idled, so steps the dialog posts with a delay
        // after a rating also run before the next tap.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
    }

    static void tapOption(Dialog d, int child) {
        ((ViewGroup) d.findViewById(R.id.options_layout)).getChildAt(child).findViewById(R.id.ll_option).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void finish(Dialog d) {
        d.findViewById(R.id.finish_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Waits for at least count submitStudyAnswer requests and maps questionId to the answer
     * array's JSON text, with " end" appended when isCompleted is true. For example,
     * {"questionId":"q-prompt","answer":["SUBMIT"],"isCompleted":true} gives "[\"SUBMIT\"] end". A
     * later answer to the same question replaces an earlier one.
     */
    Map<String, String> answers(int count) throws InterruptedException {
        // received returns a copy, so the list is fetched again on each poll.
        List<JSONObject> sent = until(() -> server.received("submitStudyAnswer").size() >= count ? server.received("submitStudyAnswer") : null);
        Map<String, String> byQuestion = new HashMap<>();
        for (JSONObject r : sent) {
            JSONObject body = r.optJSONObject("body");
            assertEquals("st-ops", body.optString("studyId"));
            byQuestion.put(body.optString("questionId"), body.optJSONArray("answer") + (body.optBoolean("isCompleted") ? " end" : ""));
        }
        return byQuestion;
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void studyWalksEveryQuestionTypeAppliesActionsAndThanks() throws Exception {
        StudyModalDialog d = openStudy();
        assertTrue(Plotline.getInstance().getStudyShown());
        tap(d, R.id.ll_ratings, 9);                      // NPS 9 -> TRACK_EVENT nps_promoter
        ViewGroup smileys = d.findViewById(R.id.ll_ratings);
        assertEquals(":)", ((TextView) smileys.getChildAt(1)).getText().toString());
        assertEquals(3, smileys.getChildCount());        // the option without a smiley too
        assertEquals(20f, ((TextView) smileys.getChildAt(1)).getTextSize(), 0);   // 10 sp at density 2
        tap(d, R.id.ll_ratings, 1);                      // smiley 1 -> IDENTIFY_USER mood=good
        tapOption(d, 0);                                 // single choice: driver
        tapOption(d, 0);                                 // multiple choice: maps and payments
        tapOption(d, 2);
        // Submits the multiple-choice question with both options chosen, which later show up as
        // ["maps","pay"].
        finish(d);
        ((EditText) d.findViewById(R.id.open_text)).setText("Map freezes");
        finish(d);
        // After the text question, the dialog shows the prompt question.
        assertEquals("Try the new map", ((TextView) d.findViewById(R.id.question_text)).getText().toString());
        finish(d);                                       // prompt

        assertEquals("Thanks, operator!", ((TextView) d.findViewById(R.id.thank_you_screen_text)).getText().toString());
        // One answer is expected per question: NPS, smiley, single, multi, text and prompt.
        Map<String, String> answers = answers(6);
        assertEquals("[\"9\"]", answers.get("q-nps"));
        assertEquals("[\"1\"]", answers.get("q-smiley"));
        assertEquals("[\"driver\"]", answers.get("q-single"));
        assertEquals("[\"maps\",\"pay\"]", answers.get("q-multi"));
        assertEquals("[\"Map freezes\"]", answers.get("q-text"));
        assertEquals("[\"SUBMIT\"] end", answers.get("q-prompt"));
        // Answer actions reach the server as their own calls: the NPS answer as a sendEvent
        // carrying nps_promoter, the smiley answer as user attributes carrying mood.
        until(() -> server.received("sendEvent").toString().contains("nps_promoter"));
        until(() -> server.received("sendUserAttributes").toString().contains("mood"));

        // Advances 1600 ms past the thank-you screen, so the dialog's delayed dismissal runs
        // before the dialog and the study flag are checked.
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        assertFalse(d.isShowing());
        assertFalse(Plotline.getInstance().getStudyShown());
    }

    @Test
    public void mockStudyPostsAnswersAsMockStudy() throws Exception {
        Plotline.showMockStudy(activity);
        Dialog d = until(() -> ShadowDialog.getLatestDialog() instanceof StudyModalDialog ? ShadowDialog.getLatestDialog() : null);
        // Child 10 of the ratings row is sent as the answer "10".
        tap(d, R.id.ll_ratings, 10);
        JSONObject body = until(() -> server.received("submitStudyAnswer").isEmpty() ? null : server.received("submitStudyAnswer").get(0)).optJSONObject("body");
        assertEquals("mockStudy", body.optString("studyId"));
        assertEquals("mockNps", body.optString("questionId"));
        assertEquals("[\"10\"]", body.optJSONArray("answer").toString());
        // The question text is read after the tap and its 600 ms idle.
        assertEquals("How was your experience?", ((TextView) d.findViewById(R.id.question_text)).getText().toString());
    }

    /** Answer rules: a SKIP jumps to its target, an empty text is still an answer. */
    @Test
    public void skipTargetAndEmptyOpenText() throws Exception {
        StudyModalDialog d = openStudy();
        // NPS child 3, then smiley child 0, then single-choice option 1, whose SKIP jumps straight
        // to q-text.
        tap(d, R.id.ll_ratings, 3);
        tap(d, R.id.ll_ratings, 0);
        tapOption(d, 1);                                 // dispatcher -> SKIP to q-text
        assertNotNull(d.findViewById(R.id.open_text));
        finish(d);                                       // nothing typed
        // Four answers: NPS, smiley, single and text; the skipped q-multi never gets one.
        Map<String, String> answers = answers(4);
        assertEquals("[\"\"]", answers.get("q-text"));
        assertNull(answers.get("q-multi"));
        // The SKIP only bypasses q-multi: after the text question the study continues to the
        // prompt.
        assertEquals("Try the new map", ((TextView) d.findViewById(R.id.question_text)).getText().toString());
    }

    @Test
    public void closeEndsStudyWithoutAnswer() throws Exception {
        StudyModalDialog d = openStudy();
        d.findViewById(R.id.close_button).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(d.isShowing());
        assertFalse(Plotline.getInstance().getStudyShown());
        // Waits real time so that a submission, if one were sent, could reach the server before
        // the empty check.
        Thread.sleep(300);
        assertTrue(server.received("submitStudyAnswer").isEmpty());
    }
}
