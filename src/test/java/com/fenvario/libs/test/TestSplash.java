package com.fenvario.libs.test;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.fenvario.libs.ui.AfvStartupActivity;

import org.robolectric.Robolectric;

import java.time.Duration;

/**
 * The test app's splash. pass() shows it and plays its fade-in to the end, as the view system
 * would, so that the library lets the test in.
 */
public class TestSplash extends AfvStartupActivity {

	public boolean finished;

	@Override
	protected String getSystemTitle() {
		return "Vendas";
	}

	@Override
	protected void onSplashAnimationFinish() {
		finished = true;
	}

	public static TestSplash pass() {
		TestSplash splash = Robolectric.buildActivity(TestSplash.class).setup().get();
		splash.playFadeIn();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		return splash;
	}

	public void playFadeIn() {
		ViewGroup root = (ViewGroup) ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
		Animation fadeIn = root.getLayoutAnimation().getAnimation();
		Transformation t = new Transformation();
		fadeIn.getTransformation(0, t);
		fadeIn.getTransformation(fadeIn.getDuration(), t);
	}
}
