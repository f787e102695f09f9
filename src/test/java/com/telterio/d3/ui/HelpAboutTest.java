package com.telterio.d3.ui;

import static com.telterio.sso.SignIn.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qihoo.jia.R;
import com.telterio.sso.SignIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The More tab's help and about screens. */
@RunWith(RobolectricTestRunner.class)
public class HelpAboutTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Rule
    public final SignIn.Session session = new SignIn.Session();

    @Test
    public void helpAndAboutShow() throws Exception {
        SignIn.register("13900000302", "Secret#77");
        TabMainActivity main = Robolectric.buildActivity(TabMainActivity.class).setup().get();

        main.findViewById(R.id.help).performClick();
        MoreActivity help = started(MoreActivity.class);
        ViewGroup list = (ViewGroup) help.findViewById(R.id.help_list);
        View question = list.getChildAt(0), answer = list.getChildAt(1);
        assertEquals(help.getResources().getStringArray(R.array.help_questions)[0],
                ((TextView) question.findViewById(R.id.help_name)).getText().toString());
        assertEquals(View.GONE, answer.getVisibility());
        question.performClick();
        assertEquals(View.VISIBLE, answer.getVisibility());

        main.findViewById(R.id.about).performClick();
        MoreActivity about = started(MoreActivity.class);
        assertEquals("Version：V1.0 Beta", ((TextView) about.findViewById(R.id.tv_version)).getText().toString());
        about.findViewById(R.id.tv_360cam_product).performClick();
        ThreeLevelActivity agreement = started(ThreeLevelActivity.class);
        assertTrue(agreement.findViewById(R.id.product_agreement_content).isShown());
    }
}
