package com.obnomex.util.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import com.obnomex.events.EV;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

/** Read-aloud through Android's TextToSpeech (Robolectric's shadow engine records what is spoken). */
@RunWith(RobolectricTestRunner.class)
public class TTSTest {

	private final List<Object> mEvents = new ArrayList<>();

	/** builds a TTS of the given version and lets the engine answer its start; returns what EV_TTS_INIT_DONE carried */
	private TTS start(int aVersion) {
		// TTS_VERSION is static, so it must be set before build() and stays set until the next
		// test sets it.
		TTS.TTS_VERSION = aVersion;
		EV.register(TTS.EV_TTS_INIT_DONE, (ev, param) -> mEvents.add(param));
		EV.register(TTS.EV_TTS_SYNTHETIZER_PLAYBACK_STOPPED, (ev, param) -> mEvents.add(ev));
		TTS.newBuilder(RuntimeEnvironment.getApplication(), "de").build();
		// The engine's init is answered by hand with SUCCESS, and the looper is run before the
		// event is read.
		shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		ShadowLooper.idleMainLooper();
		// Null when the start failed, as in the last test.
		return (TTS) mEvents.get(0);
	}

	private static ShadowTextToSpeech engine() {
		return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
	}

	@Test
	public void speaksTheTextItIsGivenAndALongOneInPartsCutAtSpaces() {
		ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
		TTS tts = start(TTS.VERSION_TTS1);
		assertEquals(Locale.GERMAN, engine().getCurrentLanguage());

		tts.newSynthetizer("Guten Morgen, hier sind die Nachrichten.", "a1").play();
		assertEquals("Guten Morgen, hier sind die Nachrichten.", engine().getLastSpokenText());
		ShadowLooper.idleMainLooper();
		mEvents.clear();

		// 3504 characters, which the TTS speaks as two parts.
		String longText = "Wort ".repeat(700) + "Ende";
		tts.newSynthetizer(longText, "a2").play();
		// Skips the text spoken first in this test, since the engine keeps every text.
		List<String> parts = engine().getSpokenTextList().subList(1, engine().getSpokenTextList().size());
		assertEquals(2, parts.size());
		// The cut falls before a space that begins the second part, so joining the parts gives the
		// text back.
		assertTrue(parts.get(1).startsWith(" "));
		assertEquals(longText, String.join("", parts));
		ShadowLooper.idleMainLooper();
		// the first text stopped for the new one, which ends once: at the end of its last part, not of its first
		assertEquals(2, mEvents.size());
	}

	@Test
	public void readsSentenceBySentenceAndReportsProgressAndTheEnd() {
		ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
		TTS tts = start(TTS.VERSION_TTS2);

		TTS.Synthetizer s = tts.newSynthetizer("Erster Satz. Zweiter Satz\nDritter Satz", "a1");
		assertEquals(0, s.getCurrentProgress());
		s.play();
		// A period ends a sentence and is dropped while the space after it stays; a newline ends
		// one and is dropped.
		assertEquals(Arrays.asList("Erster Satz", " Zweiter Satz", "Dritter Satz"), engine().getSpokenTextList());
		assertTrue(s.isPlaying());
		ShadowLooper.idleMainLooper();
		assertEquals(100, s.getCurrentProgress());
		assertFalse(s.isPlaying());
		assertTrue(mEvents.contains(TTS.EV_TTS_SYNTHETIZER_PLAYBACK_STOPPED));
	}

	@Test
	public void aLanguageTheEngineLacksEndsTheStartWithoutTTS() {
		// German is not made available here, so the start reports null.
		assertNull(start(TTS.VERSION_TTS1));
	}
}
