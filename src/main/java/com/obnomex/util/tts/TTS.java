package com.obnomex.util.tts;

import android.content.Context;

import java.util.List;

/**
 * Wrapper for specific implementations of platform TTS for playback of strings/words/list of words with progress.
 * <p/>
 * <b>Note:</b> Prior to using, {@link Builder#build()} must be called
 * to begin the async initialization of the platform TTS-Engine.<br/>
 * Both implementations use the platform TTS Engine.<br/>
 * <p/>
 * <b>TTS1</b> : plays a single text, without progress, pause or speech rate support.<br/>
 * This implementation is responsible for {@link android.speech.tts.TextToSpeech.OnInitListener}, engine it's handled internally.<br/>
 * An install intent for TTS data will be fired in case of missing required resources<br/>
 * <p/>
 * <b>TTS2</b> : in addition has speed rate adjustment, supports resume/pause/next/previous.<br/>
 * This implementation reports <b>progress</b> back through the EV event-system<br/>
 * <p/>
 * Every {@link com.obnomex.util.tts.TTS.Synthetizer} must have a <b>unique id</b>.
 */
public abstract class TTS {

    /**
     * Read once per Builder construction, so a change affects only builders created afterwards.
     * Any value other than VERSION_TTS2 selects TTS1.
     */
    public static int TTS_VERSION = 1;

    /**
     * Will be fired when the TTS Engine has been initialized.<br/>
     * If so, the payload will contain the TTS instance ready to be used.<br/>
     * Otherwise, in case of any errors, the payload is null.<br/>
     * <b>Note: </b> see implementation specific in case of a required user confirmation on missing resources
     */
    public final static String EV_TTS_INIT_DONE = "evTtsInitDone";
    /**
     * Will be fired when the current spoken string in the engine has been finished.<br/>
     * This event is only supported by {@link com.obnomex.util.tts.TTS2} capabilities.<br/>
     */
    public final static String EV_TTS_SYNTHETIZER_PLAYBACK_FINISHED_UTTERANCE = "evTtsSynthetizerPlaybackFinishedUtterance";
    /**
     * Will be fired when the engine started to speak<br/>
     * The payload will contain the synth that started to speak.
     */
    public final static String EV_TTS_SYNTHETIZER_PLAYBACK_STARTED = "evTtsSynthetizerPlaybackStarted";
    /**
     * Will be fired when the engine finished to speak<br/>
     * The payload will contain the synth that stopped to speak.
     */
    public final static String EV_TTS_SYNTHETIZER_PLAYBACK_STOPPED = "evTtsSynthetizerPlaybackStopped";
    /**
     * version 1 - TTS
     */
    public final static int VERSION_TTS1 = 1;
    /**
     * version 2 - TTS
     */
    public final static int VERSION_TTS2 = 2;


    /**
     * Set by the Builder before init() runs. Implementations read them in init() and onInit(), so
     * they must be assigned before build().
     */
    protected Context mContext;
    protected String mLang;
    protected String mCountry;

    /**
     * Keep reference for now only for one synth
     */
    protected TTS.Synthetizer mCurrentSynthetizer;

    /**
     * Instances come only from the Builder, which fills context and language before init().
     */
    protected TTS() {
    }

    /**
     * Prepare the builder pattern
     *
     * @param ctx
     * @return
     */
    public static TTS.Builder newBuilder(Context ctx, String lang) {
        // Only creates the instance; nothing starts until build() is called.
        return new TTS.Builder(ctx, lang);
    }

    /**
     * Expose the current country
     *
     * @return
     */
    public String getCountry() {
        return mCountry;
    }

    /**
     * Expose the current synth
     *
     * @return
     */
    public TTS.Synthetizer getCurrentSynthetizer() {
        return mCurrentSynthetizer;
    }

    /**
     * Expose the current language of platform TTS
     *
     * @return
     */
    public String getLang() {
        return mLang;
    }

    /**
     * All preparation initializing must be done from here.<br/>
     * If the instance is not yet initialized, then callback {@link com.obnomex.util.tts.TTS#EV_TTS_INIT_DONE} not yet available.
     */
    protected abstract void init();

    /**
     * Create a new Synthetizer and destroy the current one
     * {@link #EV_TTS_SYNTHETIZER_PLAYBACK_STARTED} will be fired when Synth starts, {@link #EV_TTS_SYNTHETIZER_PLAYBACK_STOPPED} will be fired
     * when Synth ends to speak, with the Synthetizer as payload.
     *
     * @param str Text to be spoken
     * @param id
     * @return a new Synthetizer
     */
    public abstract TTS.Synthetizer newSynthetizer(String str, String id);

    /**
     * Same as {@link #newSynthetizer(String, String)} but with a preloaded {@link List} of String phrases
     *
     * @param str
     * @param id
     * @param words the phrases to be spoken
     * @return
     */
    public abstract TTS.Synthetizer newSynthetizer(String str, String id, List<String> words);

    /**
     * Stops and shuts down the Engine.
     *
     * @return
     */
    public abstract boolean release();

    /**
     * Destroy the current active synthetizer.
     *
     * @return
     */
    public abstract boolean releaseSynthetizer();

    /**
     * Separate build construct for {@link com.obnomex.util.tts.TTS}
     */
    public static class Builder {

        protected TTS mTTS;

        protected Builder(Context ctx, String lang) {

            // Unknown versions fall back to TTS1, the same as VERSION_TTS1.
            switch (TTS_VERSION) {
                case VERSION_TTS1:
                    mTTS = new TTS1();
                    break;
                case VERSION_TTS2:
                    mTTS = new TTS2();
                    break;
                default:
                    mTTS = new TTS1();
                    break;
            }

            // Assigned after the subclass constructor and before init(). Moving these after
            // build() would make the engine start with a null context and language.
            mTTS.mContext = ctx;
            mTTS.mLang = lang;
        }

        /**
         * Returns nothing: the ready instance reaches callers only as the payload of
         * EV_TTS_INIT_DONE. Each call runs init() again.
         */
        public void build() {
            mTTS.init();
        }

        /**
         * Sets the country
         *
         * @param country
         * @return
         */
        public TTS.Builder setCountry(String country) {
            // Only stored and exposed by getCountry(); the shown implementations build their
            // Locale from the language alone.
            mTTS.mCountry = country;
            return this;
        }
    }

    /**
     * Used for vocalise first capabilities
     */
    public abstract class Synthetizer {

        /**
         * Inner, non-static class, so every synth is bound to its TTS and uses that instance's
         * engine and state.
         */
        protected String mId;
        protected String mText;
        protected List<String> mUtterancesList;

        /**
         * With this constructor mUtterancesList stays null.
         */
        protected Synthetizer(String id, String text) {
            mId = id;
            mText = text;
        }

        /**
         * The list reference is kept as given, so later changes by the caller are visible to the
         * synth.
         */
        protected Synthetizer(String id, String text, List<String> utterancesList) {
            mId = id;
            mText = text;
            mUtterancesList = utterancesList;
        }

        /**
         * Returns percentage progress of current speaking. If the phrase is a single string, the value will be 0
         *
         * @return
         */
        public abstract int getCurrentProgress();

        public String getId() {
            return mId;
        }

        public String getText() {
            return mText;
        }

        /**
         * The current speech rate.
         *
         * @return
         */
        public abstract float getSpeechRate();

        /**
         * Null for synths made with the two-argument constructor.
         */
        public List<String> getUtterancesList() {
            return mUtterancesList;
        }

        /**
         * True if it's currently synthesizing speech
         *
         * @return
         */
        public abstract boolean isPlaying();

        /**
         * Shift the current speaker to the next available utterance.<br/>
         * If the current speech is at the last utterance, the speech is paused.<br/>
         * Returns false if nothing is playing.
         *
         * @return
         */
        public abstract boolean nextUtterance();

        /**
         * Pause currently speaking.<br/>
         * The current implementation does not actually pause the speaking, but just stops it.
         * After any further request of playing, will start speaking from the current utterance.
         *
         * @return
         */
        public abstract boolean pause();

        /**
         * Start current synth, from the current index if it's a {@link List} of phrases.
         * If it's the first start the index should be at the 0 index.
         *
         * @return
         */
        public abstract boolean play();

        /**
         * Move back the current speaker to the previous utterance index.<br/>
         * If the current index is at the first position, the index won't be changed.<br/>
         * Returns false if nothing is playing.
         *
         * @return
         */
        public abstract boolean previousUtterance();

        /**
         * Restart the current index utterance.<br/>
         * Returns false if nothing is playing.
         *
         * @return
         */
        public abstract boolean restartCurrentUtterance();

        /**
         * Pass the speech rate to be played for current synthesizer.
         * If the current speaker is playing, should stop immediately and should start playing with the new configuration.
         *
         * @param rate
         * @return
         */
        public abstract boolean setSpeechRate(float rate);

        /**
         * Stops the speaking.
         *
         * @return
         */
        public abstract boolean stop();


    }
}
