/*
 * Wraps Android TextToSpeech for the JavaScript UI layer: the constructor creates the engine,
 * onInit records whether it is usable, and run, after a one-second delay, defines canSpeak,
 * abortSpeech and sayText in the web view, where sayText and abortSpeech call into a leptontts
 * object. speak takes the source of a JavaScript callback, keeps only its name, and queues or
 * flushes the text. checkForCompletion, polled from outside, watches isSpeaking and runs that
 * callback once speech has begun and then stopped, while interrupt runs it at once. All state is
 * static, so one engine serves the whole process.
 */
package com.brivorio.android.lepton;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

import java.util.List;

/**
 * <h1>LeptonTTS</h1>
 *
 * Text to speech support for the Lepton User Interface program layer.
 *
 */
public class LeptonTTS extends UtteranceProgressListener
implements TextToSpeech.OnInitListener, Runnable
{
	private static String
	TAG = "TTS";

	/**
	 * Created on the first onBeginSynthesis with that utterance's sample rate and format, then
	 * reused and flushed for each later utterance; released by shutdown.
	 */
	private AudioTrack track = null;

	/**
	 * Shared engine, null before construction and after shutdown; the static methods check it
	 * directly or through ttsOK.
	 */
	public static TextToSpeech
	tts = null;

	/**
	 * Set only by onInit; speak, interrupt, checkForCompletion and run do nothing until it is
	 * true.
	 */
	public static boolean
	ttsOK = false;

	/**
	 * JavaScript call run when speech ends, such as "done()", derived by speak from the callback
	 * source.
	 */
	public static String
	onend;

	/**
	 * starting means speak has queued text but isSpeaking has not yet reported true;
	 * checkForCompletion then moves it to started, and only started speech can fire onend, so the
	 * gap before the engine begins is not taken as an end.
	 */
	private static boolean
	starting = false;

	private static boolean
	started = false;

	/**
	 * Kept so the static shutdown can reach this instance's AudioTrack.
	 */
	private static LeptonTTS
	thisLeptonTTS = null;

	/**
	 * Counter for utterance IDs; never reset.
	 */
	private static int
	utterance = 0;

	/**
	 * ID of the utterance whose audio is played; onAudioAvailable flushes audio arriving under any
	 * other ID.
	 */
	private static String
	currentUtteranceID = null;


	/** <code>LeptonTTS</code> constructor.
	 *
	 * @param context The Android Context.
	 */
	LeptonTTS( Context context )
	{
		Log.e(TAG,"Create LeptonTTS "+context);
		// After a successful init, constructing again keeps the existing engine and leaves
		// thisLeptonTTS unchanged.
		if ( ttsOK )
			return;
   		// Only this branch pins the engine package and registers the progress listener, so the
   		// audio callbacks below run only on Oculus devices.
   		if( Lepton.OCULUS_DEVICE )
   		{
   			tts = new TextToSpeech( context, this, "com.google.android.tts" );
   			tts.setOnUtteranceProgressListener( this );
   		} else {
   		    tts = new TextToSpeech( context, this );
   		}
	    thisLeptonTTS = this;
		List<TextToSpeech.EngineInfo> engines = tts.getEngines();
	    Log.e(TAG,"LeptonTTS created. "+engines.size()+" TTS engines available.");
	    for (TextToSpeech.EngineInfo engine : engines)
	    	Log.e( TAG, "TTS engine: '" + engine.label + "' name:" + engine.name );
	}

	/** Initialize
	 * @param status The status flag.
	 */
	public void onInit( int status )
	{
		Log.e(TAG,"LeptonTTS onInit status="+status);
		if ( status == TextToSpeech.SUCCESS )
		{
		    ttsOK = true;
		    Log.w(TAG,"LeptonTTS initialized successfully");
		} else {
		    Log.e(TAG,"LeptonTTS initialization failed");
		    ttsOK = false;
		}
	}



	/** After one second, install the text to speech API in the JavaScript user interface layer.
	 */
	public void run()
	{
	    try
	    {
	    	// The delay gives onInit time to report; if init is still pending or has failed after
	    	// a second, this call installs nothing.
	    	Thread.sleep( 1000 );
	    	if ( ttsOK )
	    	{
	    		if ( UI.webView == null )
	    			return;

	    		UI.execute( "function canSpeak() { return true; }" );
	    		UI.execute( "function abortSpeech() { leptontts.abortSpeech(); }" );
	    		// onend.toString() passes the callback's source text, which speak reduces to a
	    		// call by name.
	    		UI.execute( "function sayText( text, onend ) { leptontts.sayText(text,onend.toString()); }" );

	    		Log.w(TAG,"LeptonTTS API installed");
	    	}
	    }
	    catch( InterruptedException e )
	    {
		    System.err.println( e );
		}
	}

	/** Stop and interrupt speech.
	 */
	public static void interrupt()
	{
		// Only ongoing speech is stopped, so onend is not run for speech that has already ended or
		// never started.
		if ( ! ttsOK || tts == null || ! tts.isSpeaking() )
			return;
		tts.stop();
		// Clearing both flags keeps checkForCompletion from running onend a second time for the
		// stopped speech.
		starting = started = false;
		Log.e(TAG,"LeptonTTS calls onend handler: "+ onend );
		UI.execute( onend );
	}


	/**
	 * A speak call sets starting; the first poll that sees isSpeaking moves to started; the first
	 * later poll that sees it false runs onend once and clears started.
	 */
	public static void checkForCompletion()
	{
		if ( tts == null )
			return;

		if ( ! ttsOK )
		{
			return;
		}

		if ( starting )
			if ( tts.isSpeaking() )
			{
				starting = false;
				started = true;
			}

		if ( ! started )
			return;
		
		if ( ! tts.isSpeaking() )
		{
			Log.e(TAG,"LeptonTTS calls onend handler: "+ onend );
			UI.execute( onend );
			started = false;
		}
	}

    public static void installTTSAPI()
    {
    }

	/** Shutdown the text to speech engine.
	 */
	public static void shutdown()
	{
	    if ( tts != null )
	        tts.shutdown();
		if ( thisLeptonTTS != null && thisLeptonTTS.track != null )
			thisLeptonTTS.track.release();
		tts = null;
		ttsOK = false;
	    Log.e(TAG,"LeptonTTS shutdown" );
	}



	/** Speak the indicated text.
	 * @param text The text.
	 * @param onend0 The callback if any.
	 * @param queue When true, flush the queue and speak now; otherwise add to the queue.
	 */
	public static void speak( String text, String onend0, Boolean queue )
	{
	    if ( ! ttsOK )
	    	return;
		// A flush cuts off the current speech, so its pending onend is run first rather than lost.
		if ( queue && started && tts.isSpeaking() )
		{
			Log.e( TAG, "LeptonTTS calls onend handler: "+ onend );
			UI.execute( onend );
		}
		// The callback must be a named function source with a space after its name: "function
		// done() { ... }" becomes "done() { ... }" and then "done()", which UI.execute later runs
		// as a call. onend0 and queue must not be null.
		onend = onend0.substring( 9 );		// strip leading "function "
		onend = onend.substring( 0, onend.indexOf(" ") );
		Log.e( TAG, "LeptonTTS speak: "+ text );
		// IDs run "ID0", "ID1", ... so each utterance is told apart in the audio callbacks; a queued
		// utterance becomes the current one when its synthesis begins.
		String utteranceID = "ID"+utterance++;
		// Marking the new ID current before speaking makes onAudioAvailable drop audio still
		// arriving from the flushed utterance.
		if( queue )
		    tts.speak( text, TextToSpeech.QUEUE_FLUSH, null, currentUtteranceID = utteranceID );
		else
		    tts.speak( text, TextToSpeech.QUEUE_ADD, null, utteranceID );
		// Completion tracking restarts on every call, so with queued text onend fires when the
		// engine goes idle after all of it.
		starting = true;
		started = false;
	}


	@Override
	public void onAudioAvailable( String utteranceId, byte[] audio )
	{
        // Audio is played when no utterance is marked current or when it belongs to the current
        // one; audio from any other utterance clears what the track still holds.
        if( ( currentUtteranceID == null ) || utteranceId.equals( currentUtteranceID ) )
        	track.write( audio, 0, audio.length );
		else if( track != null )
		    	track.flush();
	}

	@Override
	public void onBeginSynthesis( String utteranceId, int sampleRateInHz, int audioFormat, int channelCount )
	{
		Log.w( TAG, "***** onBeginSynthesis format="+audioFormat+"  channels="+channelCount );
        if( audioFormat == AudioFormat.ENCODING_PCM_8BIT ) Log.w( TAG, "***** onBeginSynthesis format=AudioFormat#ENCODING_PCM_8BIT" );
        if( audioFormat == AudioFormat.ENCODING_PCM_16BIT) Log.w( TAG, "***** onBeginSynthesis format=AudioFormat#ENCODING_PCM_16BIT" );
        if( audioFormat == AudioFormat.ENCODING_PCM_FLOAT) Log.w( TAG, "***** onBeginSynthesis format=AudioFormat#ENCODING_PCM_FLOAT" );
        // The buffer size is computed for 16-bit mono, while the track below uses the format the
        // engine reports.
        int bufferSize = AudioTrack.getMinBufferSize( sampleRateInHz, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT );
        currentUtteranceID = utteranceId;
        // The track keeps the sample rate and format of the first synthesized utterance; later
        // utterances only flush it.
        if( track == null )
        {
		    track = new AudioTrack( AudioManager.STREAM_MUSIC, sampleRateInHz, AudioFormat.CHANNEL_OUT_MONO, audioFormat, bufferSize, AudioTrack.MODE_STREAM );
		    track.play();
		    Log.w( TAG, "***** AudioTrack created" );
        } else {
        	track.flush();
        }
	}

	@Override
	public void onDone( String utteranceId )
	{
		Log.w( TAG, "***** onDone" );
	}

	@Override
	public void onError( String utteranceId )
	{
		Log.w( TAG, "***** onError " );
	}

	@Override
	public void onError( String utteranceId, int errorCode )
	{
		Log.w( TAG, "***** onError "+errorCode );
	}

	@Override
	public void onRangeStart( String utteranceId, int start, int end, int frame )
	{
	}

	@Override
	public void onStart( String utteranceId )
	{
	}

	@Override
	public void onStop( String utteranceId, boolean interrupted )
	{
	}

}
