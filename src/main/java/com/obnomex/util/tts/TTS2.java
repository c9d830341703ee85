/*
 * Speaks a text as a list of utterances over the platform TextToSpeech engine while tracking its
 * position, so playback can pause, resume, step forward or back, restart, and change speed. Each
 * utterance is queued with the id "<synth id>-<index>". Listener callbacks decode that index into
 * lastStartedIndex and lastEndedIndex, which play() and getCurrentProgress read. Navigation and
 * rate changes set playPending and stop the engine; the resulting onStop, or onDone below API 23,
 * sees the flag and calls play() again from lastStartedIndex. Speech rate and isPlaying live on
 * the outer instance and are shared with the current synthesizer.
 */
package com.obnomex.util.tts;

import android.content.Intent;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.obnomex.events.EV;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This implementation is responsible for {@link TextToSpeech.OnInitListener}, engine it's handled internally.
 * In additional to default capabilities, it implements:
 * * speed rate adjustment
 * * resume/pause/next/previous for phrase
 * * {@link EV} event-system expressed back <b>progress</b>
 *
 */
public class TTS2 extends TTS implements TextToSpeech.OnInitListener {

    public static final boolean DBG = false;
    public static final String TAG = TTS2.class.getSimpleName();

    /**
     * Will be marked as <b>true</b>, if the current synthesizer is on playback
     */
    protected boolean isPlaying = false;
    /**
     * Same object as this, assigned in init(); posted as the EV_TTS_INIT_DONE payload on success.
     */
    protected TTS2 mTTS2;

    /**
     * Assigned only in init(); all other methods need init() to have run first.
     */
    protected TextToSpeech ttsEngine;
    /**
     * Default value
     */
    protected float speedRate = 1f;

    /**
     * Expects that the index is at the end part of the utteranceId String
     *
     * @param utteranceId
     * @return
     */
    private int decodeIndexFromUtteranceId(String utteranceId) {
        // The pattern matches a digit run with no digit anywhere after it, and the loop keeps the
        // last match, so "book3-2" yields 2 because the 3 is followed by later digits; an id
        // without digits yields -1.
        String val = null;
        // only the last number in the id is taken
        Matcher m = Pattern.compile("(\\d+)(?!.*\\d)").matcher(utteranceId);
        while (m.find()) {
            val = m.group(0);
        }
        return val != null ? Integer.valueOf(val) : -1;
    }

    @Override
    protected void init() {
        mTTS2 = this;
        // The engine calls onInit asynchronously; the third argument selects a fixed engine
        // package.
        ttsEngine = new TextToSpeech(mContext, this, "com.google.android.tts");
    }

    @Override
    public TTS.Synthetizer newSynthetizer(String str, String id) {

        // A different id stops and drops the current synthesizer; the same id returns it
        // unchanged, ignoring the new text and keeping its playback position.
        if (mCurrentSynthetizer != null && !mCurrentSynthetizer.getId().equals(id)) {
            releaseSynthetizer();
        } else if (mCurrentSynthetizer != null && mCurrentSynthetizer.getId().equals(id)) {
            // reuse the existing synthesizer with the same id
            return mCurrentSynthetizer;
        }

        // TTSUtils splits the text at newlines and dots, and each part becomes one utterance.
        mCurrentSynthetizer = new TTS2Synthetizer(id, str, TTSUtils.utterancesSeparetedByNewLinesAndDots(str));
        return mCurrentSynthetizer;
    }

    @Override
    public void onInit(int i) {
        boolean initialized = false;
        if (i == TextToSpeech.SUCCESS) {
            // Same handling as the single-text implementation: missing data opens the installer
            // and reports null, unsupported reports null, and any other result succeeds.
            int result = ttsEngine.setLanguage(new Locale(getLang()));
            if (result == TextToSpeech.LANG_MISSING_DATA) {
                Intent installIntent = new Intent();
                installIntent.setAction(
                        TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                mContext.startActivity(installIntent);
            } else if (result != TextToSpeech.LANG_NOT_SUPPORTED) {
                initialized = true;
            }
        }
        EV.post(TTS.EV_TTS_INIT_DONE,
                initialized ? mTTS2 : null);
    }

    @Override
    public boolean release() {
        // stop() interrupts speech before shutdown() releases the engine; no later call can
        // recreate it except init().
        ttsEngine.stop();
        ttsEngine.shutdown();
        return true;
    }

    @Override
    public boolean releaseSynthetizer() {
        if (mCurrentSynthetizer == null) {
            return false;
        }
        // The synthesizer's stop() resets its indices and posts STOPPED before the reference is
        // dropped.
        mCurrentSynthetizer.stop();
        mCurrentSynthetizer = null;
        return true;
    }

    @Override
    public TTS.Synthetizer newSynthetizer(String str, String id, List<String> words) {

        // A null list falls back to splitting the text.
        if (words == null) {
            return newSynthetizer(str, id);
        }

        if (mCurrentSynthetizer != null && !mCurrentSynthetizer.getId().equals(id)) {
            releaseSynthetizer();
        } else if (mCurrentSynthetizer != null && mCurrentSynthetizer.getId().equals(id)) {
            // reuse the existing synthesizer with the same id
            return mCurrentSynthetizer;
        }

        // The given list is used as the utterances; str is only kept as the text.
        mCurrentSynthetizer = new TTS2Synthetizer(id, str, words);
        return mCurrentSynthetizer;
    }

    protected class TTS2Synthetizer extends TTS.Synthetizer {

        /**
         * Set just before a deliberate ttsEngine.stop() so the stop callback restarts play()
         * instead of reporting the end of playback; cleared when that replay begins.
         */
        boolean playPending = false;
        /**
         * Index of the utterance the engine most recently started, or -1 before any; play()
         * resumes from it and navigation shifts it.
         */
        protected int lastStartedIndex = -1;
        /**
         * Index most recently finished, or -1; getCurrentProgress uses it to detect the start and
         * end of playback.
         */
        protected int lastEndedIndex = -1;

        protected UtteranceProgressListener mProgressListener = new UtteranceProgressListener() {

                                                                  @Override
                                                                  public void onDone(String utteranceId) {
                                                                      // Ids without a trailing number leave the indices
                                                                      // unchanged.
                                                                      int index = decodeIndexFromUtteranceId(utteranceId);
                                                                      if (index != -1) {
                                                                          lastEndedIndex = index;
                                                                      }

                                                                      // Posted for every finished utterance, before the
                                                                      // end-of-list check.
                                                                      EV.post(TTS.EV_TTS_SYNTHETIZER_PLAYBACK_FINISHED_UTTERANCE, TTS2Synthetizer.this);

                                                                      // Only finishing the last list entry ends playback;
                                                                      // with four utterances that is index 3.
                                                                      if (index == mUtterancesList.size() - 1) {
                                                                          isPlaying = false;
                                                                          EV.post(EV_TTS_SYNTHETIZER_PLAYBACK_STOPPED, TTS2Synthetizer.this);
                                                                      }

                                                                      // The onStop callback exists only from API 23, so
                                                                      // below that the pending replay is triggered here.
                                                                      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                                                          // below M, a pending replay is started from here
                                                                          if (TTS2Synthetizer.this.playPending) {
                                                                              TTS2Synthetizer.this.playPending = false;
                                                                              play();
                                                                          }
                                                                      }
                                                                  }

                                                                  @Override
                                                                  public void onError(String utteranceId) {
                                                                      isPlaying = false;
                                                                      EV.post(EV_TTS_SYNTHETIZER_PLAYBACK_STOPPED, TTS2Synthetizer.this);
                                                                  }

                                                                  @Override
                                                                  public void onStart(String utteranceId) {
                                                                      // Reaching the engine's start marks playback active
                                                                      // and records which utterance is speaking.
                                                                      isPlaying = true;
                                                                      int index = decodeIndexFromUtteranceId(utteranceId);
                                                                      if (index != -1) {
                                                                          lastStartedIndex = index;
                                                                      }
                                                                      EV.post(EV_TTS_SYNTHETIZER_PLAYBACK_STARTED, TTS2Synthetizer.this);
                                                                  }

                                                                  @Override
                                                                  public void onStop(String utteranceId, boolean interrupted) {

                                                                      // HOOK : just run again
                                                                      if (playPending && interrupted) {
                                                                          // This restarts from lastStartedIndex, which
                                                                          // navigation already moved; FINISHED_UTTERANCE lets
                                                                          // listeners refresh progress before the replay.
                                                                          EV.post(TTS.EV_TTS_SYNTHETIZER_PLAYBACK_FINISHED_UTTERANCE, TTS2Synthetizer.this);
                                                                          playPending = false;
                                                                          play();
                                                                      }
                                                                      // avoid sending messages
                                                                      // when the Synthetizer has been interrupted only for changes on Speech Rate or from nextUtterance
                                                                      else if (interrupted) {
                                                                          // Any other interruption, such as pause() or stop(),
                                                                          // marks playback ended; a stop reported as not
                                                                          // interrupted posts nothing.
                                                                          isPlaying = false;
                                                                          EV.post(EV_TTS_SYNTHETIZER_PLAYBACK_STOPPED, TTS2Synthetizer.this);
                                                                      }
                                                                  }
                                                              }
                ;

        /**
         * Legacy completion listener; it ends playback on any completed utterance without checking
         * the index.
         */
        protected TextToSpeech.OnUtteranceCompletedListener mCompletedListener = new TextToSpeech.OnUtteranceCompletedListener() {
            @Override
            public void onUtteranceCompleted(String utteranceId) {
                isPlaying = false;
                EV.post(EV_TTS_SYNTHETIZER_PLAYBACK_STOPPED, TTS2Synthetizer.this);
            }
        };

        protected TTS2Synthetizer(String id, String str, List<String> utterancesList) {
            super(id, str, utterancesList);
        }

        @Override
        public int getCurrentProgress() {

            // Trace with lengths 10, 30, 60: once index 2 has ended this returns 100 before any
            // arithmetic.
            if (lastEndedIndex == mUtterancesList.size() - 1) {
                return 100;
            }

            // Nothing has finished yet, so progress is reported as zero even while the first
            // utterance speaks.
            if (lastEndedIndex == -1) {
                return 0;
            }
            // ll sums lengths up to and including lastStartedIndex, tl sums all; with
            // lastStartedIndex 1 that gives 40 / 100, which is 40.
            int tl = 0, ll = 0;
            // calculate segment position
            for (int i = 0; i < mUtterancesList.size(); i++) {
                if (i <= lastStartedIndex) {
                    ll += mUtterancesList.get(i).length();
                }
                tl += mUtterancesList.get(i).length();
            }
            // If every utterance is empty, 0 / 0 yields NaN, which the int cast turns into 0.
            float p = (float) ll / tl;
            return (int) (p * 100f);
        }

        @Override
        public float getSpeechRate() {
            // The rate lives on the outer instance, so it survives replacing the synthesizer.
            return TTS2.this.speedRate;
        }

        @Override
        public boolean isPlaying() {
            return isPlaying;
        }

        @Override
        public boolean nextUtterance() {

            // Navigation works only while playing; otherwise it returns false without changes.
            if (!isPlaying()) {
                return false;
            }
            // if it's the last in the List
            if (lastStartedIndex + 1 >= mUtterancesList.size()) {
                this.pause();
                return true;
            }
            // Both indices advance by one; from 2 in a list of 5, the replay queues utterances 3
            // and 4.
            lastStartedIndex++;
            lastEndedIndex++;
            this.playPending = true;
            // playback restarts from the listener
            ttsEngine.stop();
            return true;
        }

        @Override
        public boolean pause() {
            // simply stopped; play() continues from the last started utterance
            ttsEngine.stop();
            isPlaying = false;
            EV.post(EV_TTS_SYNTHETIZER_PLAYBACK_STOPPED, this);
            return true;
        }

        /**
         * Queues the utterances, starting from the last started one.
         *
         * @return
         */
        @Override
        public boolean play() {

            // Listeners are registered on each play() because a newer synthesizer on the shared
            // engine replaces them.
            ttsEngine.setOnUtteranceCompletedListener(mCompletedListener);
            ttsEngine.setOnUtteranceProgressListener(mProgressListener);
            // An empty list returns false without speaking and leaves isPlaying unchanged.
            if (mUtterancesList.isEmpty()) {
                return false;
            }
            int start = 0;
            if (mUtterancesList.size() > 0) {
                // -1 means no utterance has started, so playback begins at 0; with
                // lastStartedIndex 2 of 5 it queues ids ending "-2", "-3" and "-4".
                if (lastStartedIndex >= 0) {
                    start = lastStartedIndex;
                }
                // Each remaining utterance is appended with QUEUE_ADD; engine stop() empties the
                // queue, so after a stop these form the whole queue.
                for (int i = start; i < mUtterancesList.size(); i++) {
                    // Below API 21 the utterance id is passed in a parameter map; from 21 on it is
                    // a separate argument.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        @SuppressWarnings("deprecation")
                        HashMap<String, String> myHashAlarm = new HashMap<>();
                        myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, getId() + "-" + i);
                        ttsEngine.speak(mUtterancesList.get(i), TextToSpeech.QUEUE_ADD, myHashAlarm);
                    } else {
                        ttsEngine.speak(mUtterancesList.get(i), TextToSpeech.QUEUE_ADD, null, getId() + "-" + i);
                    }

                }
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    @SuppressWarnings("deprecation")
                    HashMap<String, String> myHashAlarm = new HashMap<String, String>();
                    myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, getId());
                    ttsEngine.speak(mUtterancesList.get(0), TextToSpeech.QUEUE_FLUSH, myHashAlarm);
                } else {

                    ttsEngine.speak(mUtterancesList.get(0), TextToSpeech.QUEUE_FLUSH, null, getId());
                }
            }

            // Set at queue time as well as in onStart, so isPlaying() is true immediately after
            // play() returns.
            isPlaying = true;
            EV.post(EV_TTS_SYNTHETIZER_PLAYBACK_STARTED, this);
            return true;
        }

        @Override
        public boolean previousUtterance() {

            if (!isPlaying()) {
                return false;
            }
            // if it's first, start obviously from beginning
            if (lastStartedIndex > 0) {

                // At index 0 the index stays put, so the first utterance simply restarts.
                lastStartedIndex--;
            }
            // lastEndedIndex steps back as well unless already -1; from 0 it becomes -1, which
            // progress reports as 0.
            lastEndedIndex = lastEndedIndex >= 0 ? lastEndedIndex - 1 : lastEndedIndex;
            this.playPending = true;
            // hook
            ttsEngine.stop();
            return true;
        }

        @Override
        public boolean restartCurrentUtterance() {

            if (!isPlaying()) {
                return false;
            }
            // Indices stay unchanged, so the replay starts the same utterance from its beginning.
            this.playPending = true;
            // hook
            ttsEngine.stop();
            return true;
        }

        @Override
        public boolean setSpeechRate(float rate) {

            // An unchanged rate is a no-op, and true is returned either way.
            if (TTS2.this.speedRate != rate) {

                // While playing, the new rate is applied and the engine stopped with playPending
                // set, so the interrupted utterance replays at the new rate.
                if (isPlaying()) {
                    playPending = true;
                    ttsEngine.setSpeechRate(rate);
                    // will be relaunch play again
                    ttsEngine.stop();
                } else {
                    ttsEngine.setSpeechRate(rate);
                }
                // Stored on the outer instance; a later synthesizer reports this rate and the
                // engine keeps using it.
                TTS2.this.speedRate = rate;
            }

            return true;
        }

        @Override
        public boolean stop() {
            // Resetting to -1 makes the next play() start at the first utterance and progress read
            // 0.
            lastStartedIndex = -1;
            lastEndedIndex = -1;
            ttsEngine.stop();
            isPlaying = false;
            EV.post(EV_TTS_SYNTHETIZER_PLAYBACK_STOPPED, this);
            return true;
        }
    }
}
