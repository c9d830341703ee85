/*
 * Speaks one text per synthesizer through the platform TextToSpeech engine and reports its
 * lifecycle as EV events. init(), reached through Builder.build(), creates the engine with this
 * object as init listener. onInit then sets the language and posts EV_TTS_INIT_DONE with this
 * instance on success, or null on failure. newSynthetizer stops and replaces the current
 * synthesizer; its play() queues the text, splitting it into segments when it has 3000 or more
 * characters, and the listeners post STARTED and STOPPED. The isPlaying flag lives on the outer
 * object and is shared by whichever synthesizer is current.
 */
package com.obnomex.util.tts;

import android.content.Intent;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.obnomex.events.EV;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Simple implementation: plays a single text, without progress, pause or speech rate support.
 * <p/>
 * This implementation is responsible for {@link android.speech.tts.TextToSpeech.OnInitListener}, engine it's handled internally.
 * <p/>
 * The given language is used as Locale.<br/>
 * {@link android.speech.tts.TextToSpeech.Engine#ACTION_INSTALL_TTS_DATA} will be fired in case of missing required resources.
 */
public class TTS1 extends TTS implements TextToSpeech.OnInitListener {

    public static final boolean DBG = false;
    public static final String TAG = TTS1.class.getSimpleName();

    /**
     * Will be marked as <b>true</b>, if the current synthesizer is on playback
     */
    protected boolean isPlaying = false;
    /**
     * Same object as this, assigned in init(); onInit posts it as the EV_TTS_INIT_DONE payload
     * when setup succeeds.
     */
    protected TTS1 mTTS1;
    /**
     * Assigned only in init(); every other method dereferences it, so init() must have run first.
     */
    protected TextToSpeech ttsEngine;

    @Override
    protected void init() {
        mTTS1 = this;
        // The engine calls onInit asynchronously once it is bound; the third argument selects a
        // fixed engine package rather than the user's default engine.
        ttsEngine = new TextToSpeech(mContext, this, "com.google.android.tts");
    }

    @Override
    public TTS.Synthetizer newSynthetizer(String str, String id) {

        // The old synthesizer is stopped before being replaced, which cuts off its speech and
        // posts its STOPPED event; only one synthesizer is held at a time.
        if (mCurrentSynthetizer != null) {
            releaseSynthetizer();
        }
        mCurrentSynthetizer = new TTS1Synthetizer(id, str);
        return mCurrentSynthetizer;
    }

    @Override
    public void onInit(int i) {

        boolean initialized = false;
        // Any status other than SUCCESS skips setLanguage and posts a null payload.
        if (i == TextToSpeech.SUCCESS) {
            // The Locale is built from the language alone; mCountry is not used here.
            int result = ttsEngine.setLanguage(new Locale(getLang()));
            // Missing data opens the platform installer activity, but this call still reports
            // failure with a null payload.
            if (result == TextToSpeech.LANG_MISSING_DATA) {
                Intent installIntent = new Intent();
                installIntent.setAction(
                        TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                mContext.startActivity(installIntent);
            } else if (result != TextToSpeech.LANG_NOT_SUPPORTED) {
                // Every other setLanguage result, such as an available language or country
                // variant, counts as success.
                initialized = true;
            }
        }

        EV.post(TTS.EV_TTS_INIT_DONE,
                initialized ? mTTS1 : null);
    }

    @Override
    public boolean release() {
        // stop() interrupts current speech before shutdown() releases the engine; init() is the
        // only place that creates one, so this instance cannot speak afterwards.
        ttsEngine.stop();
        ttsEngine.shutdown();
        return true;
    }

    @Override
    public boolean releaseSynthetizer() {
        // Returns false when there is nothing to release; otherwise stop() posts STOPPED and the
        // reference is dropped.
        if (mCurrentSynthetizer == null) {
            return false;
        }
        mCurrentSynthetizer.stop();
        mCurrentSynthetizer = null;
        return true;
    }

    @Override
    public TTS.Synthetizer newSynthetizer(String str, String id, List<String> words) {
        // The word list is ignored; this implementation always speaks the full text as given.
        return newSynthetizer(str, id);
    }

    protected class TTS1Synthetizer extends TTS.Synthetizer {

        /**
         * Id of the last utterance queued by {@link #play()}
         */
        protected volatile String mLastUtteranceId;

        /**
         * Callbacks arrive from the engine, not from the caller's thread, which is why
         * mLastUtteranceId is volatile.
         */
        protected UtteranceProgressListener mProgressListener = new UtteranceProgressListener() {
            @Override
            public void onDone(String utteranceId) {
                // Callbacks for any segment except the last one queued are ignored, so a text
                // split into three segments posts STOPPED only once, after its third segment; a
                // null id is not filtered.
                if (utteranceId != null && !utteranceId.equals(mLastUtteranceId)) {
                    return;
                }
                isPlaying = false;
                EV.post(EV_TTS_SYNTHETIZER_PLAYBACK_STOPPED, TTS1Synthetizer.this);
            }

            @Override
            public void onError(String utteranceId) {
                isPlaying = false;
                EV.post(EV_TTS_SYNTHETIZER_PLAYBACK_STOPPED, TTS1Synthetizer.this);
            }

            @Override
            public void onStart(String utteranceId) {
                EV.post(EV_TTS_SYNTHETIZER_PLAYBACK_STARTED, TTS1Synthetizer.this);
            }
        };

        /**
         * Legacy completion listener, registered alongside the progress listener; unlike onDone it
         * does not filter by utterance id.
         */
        protected TextToSpeech.OnUtteranceCompletedListener mCompletedListener = new TextToSpeech.OnUtteranceCompletedListener() {
            @Override
            public void onUtteranceCompleted(String utteranceId) {
                isPlaying = false;
                EV.post(EV_TTS_SYNTHETIZER_PLAYBACK_STOPPED, TTS1Synthetizer.this);
            }
        };

        protected TTS1Synthetizer(String id, String str) {
            super(id, str);
        }

        @Override
        public int getCurrentProgress() {
            return 0;
        }

        @Override
        public float getSpeechRate() {
            return 1;
        }

        @Override
        public boolean isPlaying() {
            return isPlaying;
        }

        @Override
        public boolean nextUtterance() {
            // not supported

            return false;
        }

        @Override
        public boolean pause() {
            // not supported
            return false;
        }

        /**
         * Texts of 3000 or more characters are split at spaces and queued as separate utterances.
         *
         * @return
         */
        @Override
        public boolean play() {

            // Listeners are registered on each play() because the engine is shared and a newer
            // synthesizer registers its own.
            ttsEngine.setOnUtteranceCompletedListener(mCompletedListener);
            ttsEngine.setOnUtteranceProgressListener(mProgressListener);
            // Default id for the single-utterance path; it is overwritten below when the text is
            // split.
            mLastUtteranceId = getId();

            if (getText().length() >= 3000) {

                int len = getText().length();
                List<String> segments = new ArrayList<>();

                final int K = 3000;

                // Number of segments is the ceiling of len / K: for 7000 characters that is 2 + 1
                // = 3.
                int portions = (len / K) + ((len % K == 0) ? 0 : 1);

                // this corresponds to necessary sequence of words, following K index
                int tmpIndex = getText().indexOf(" ", K);
                // no space after K, take the whole string
                if (tmpIndex < 0) {
                    tmpIndex = len;
                }
                // this corresponds to word start index
                int sentenceStartIndex = 0;
                // Trace for 7000 characters with spaces at 3004 and 6010: segments are 0..3004,
                // 3004..6010, then 9010 passes len, so the last is 6010..7000.
                for (int i = 1; i <= portions; i++) {

                    String segment = getText().substring(sentenceStartIndex, tmpIndex);
                    segments.add(segment);
                    // The next segment starts at the space that ended this one, so that space
                    // leads the next segment.
                    sentenceStartIndex = tmpIndex;
                    tmpIndex += K;
                    if (tmpIndex < len) {
                        tmpIndex = getText().indexOf(" ", tmpIndex);
                        // if IndexOf returns -1, better use the whole string
                        if (tmpIndex < 0) {
                            // to comply with normal Substring
                            tmpIndex = len;
                        }
                    } else {
                        // to comply with normal Substring
                        tmpIndex = len;
                    }
                }
                // Id of the last segment, the only one onDone reacts to; with three segments it is
                // the id followed by "-2".
                mLastUtteranceId = getId() + "-" + (segments.size() - 1);
                // Segments use QUEUE_ADD so they play one after another, each with id "<id>-<i>".
                for (int i = 0; i < segments.size(); i++) {
                    // Below API 21 the utterance id is passed in a parameter map; from 21 on it is
                    // a separate argument.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        @SuppressWarnings("deprecation")
                        HashMap<String, String> myHashAlarm = new HashMap<>();
                        myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, getId() + "-" + i);
                        ttsEngine.speak(segments.get(i), TextToSpeech.QUEUE_ADD, myHashAlarm);
                    } else {
                        ttsEngine.speak(segments.get(i), TextToSpeech.QUEUE_ADD, null, getId() + "-" + i);
                    }
                }
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    @SuppressWarnings("deprecation")
                    HashMap<String, String> myHashAlarm = new HashMap<String, String>();
                    myHashAlarm.put(
                            TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, getId());
                    // Short texts use QUEUE_FLUSH, dropping anything still queued in the engine
                    // before speaking.
                    ttsEngine.speak(getText(), TextToSpeech.QUEUE_FLUSH, myHashAlarm);
                } else {

                    ttsEngine.speak(getText(), TextToSpeech.QUEUE_FLUSH, null, getId());
                }
            }
            // Set right after queueing, before the engine reports a start; STARTED is posted here
            // and again from the listener's onStart.
            isPlaying = true;
            EV.post(EV_TTS_SYNTHETIZER_PLAYBACK_STARTED, this);

            return true;
        }

        @Override
        public boolean previousUtterance() {
            // not supported
            return false;
        }

        @Override
        public boolean restartCurrentUtterance() {
            // not supported
            return false;
        }

        @Override
        public boolean setSpeechRate(float rate) {
            // not supported
            return false;
        }

        @Override
        public boolean stop() {
            // Engine stop discards the whole queue, including every remaining segment; STOPPED is
            // posted directly rather than waiting for a callback.
            ttsEngine.stop();
            isPlaying = false;
            EV.post(EV_TTS_SYNTHETIZER_PLAYBACK_STOPPED, this);

            return true;
        }
    }
}
