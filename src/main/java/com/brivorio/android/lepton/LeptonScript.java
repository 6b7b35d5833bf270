/*
 * Loads and plays timed animation scripts, each an ordered list of at entries that drive views,
 * sequences and spawned scripts, plus before scripts, preconditions and end assignments. A script
 * is built either from XML, by addScript followed by addAt, addBefore, addPre and addAssign and
 * then endScript, all sharing the static parsedScript, or from JSON through addScriptFromUI.
 * playScript checks preconditions and prepares a script. The static performScript then advances
 * every unfinished script, or only Lepton.RUNNING in single-script mode, through stepCurrent,
 * which runs the before scripts first and then starts due entries and keeps interpolating running
 * ones. jumpCurrent instead sets a script directly to a given time, and setState keeps
 * RUNNING_COUNT equal to the number of unfinished scripts.
 */
package com.brivorio.android.lepton;

import android.util.JsonReader;
import android.util.Log;

import java.io.CharArrayReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.Attributes;

public class LeptonScript {
	
	/**
	 * When true, finishing or interrupting a script raises POST_PRECONDITIONS, so the static
	 * performScript calls UI.passPreconditions at the end of that frame.
	 */
	public static boolean TRACE_PRECONDITIONS = false;
	/**
	 * When set, the first view entry that has a later entry copies the camera into its own view
	 * before interpolating; CURRENT_VIEW_SET is then set true and nothing in this class clears it,
	 * so the copy happens once.
	 */
	public static boolean VIEW_TRANSITION_FROM_CURRENT = false;
	public static boolean CURRENT_VIEW_SET = false;
	public static boolean TRACE_SCENE_STATE = false;
	
	/**
	 * True lets any number of scripts play at once, counted by RUNNING_COUNT; false plays only
	 * Lepton.RUNNING.
	 */
	public static boolean MULTI_SCRIPT = true;
	/**
	 * Both flags are cleared at the start of each static performScript, raised when a script
	 * finishes, and read at its end to post one notice per frame.
	 */
	private static boolean POST_PRECONDITIONS;
	private static boolean POST_SCENE_CHANGE;
	
	/**
	 * When true, script progress is posted through postCurrentTime and pause changes through
	 * postScriptPaused.
	 */
	public static boolean TRACE_CURRENT_TIME_MODE = false;
	public static boolean ANIMATION_PAUSED = false;
	/**
	 * Records whether the mouse caused the pause, so only the same kind of caller can pause again
	 * or resume.
	 */
	public static boolean ANIMATION_PAUSED_BY_MOUSE = false;
	/**
	 * Number of scripts whose state is not STATE_FINISHED, kept only by setState and zeroed by
	 * resetScripts.
	 */
	private static 		  int RUNNING_COUNT = 0;
	
	
	public static float INIT_SCRIPT_THETA;
	
	private static final String TAG = "Lepton";
	/**
	 * WAITING_FOR_BEFORE steps the before scripts, PLAYING starts and runs at entries,
	 * WAITING_FOR_TASKS is past the duration with entries still interpolating, and FINISHED is
	 * idle; a new script starts FINISHED.
	 */
	private static final int STATE_WAITING_FOR_BEFORE 
										= 0;
	private static final int STATE_PLAYING 
										= 1;
	private static final int STATE_WAITING_FOR_TASKS 
										= 2;
	private static final int STATE_FINISHED 
										= 3;
	
	/**
	 * Fixed array copy of ats made by endScript; executeAt, stepCurrent and jumpCurrent index it,
	 * so endScript must run before a script is played.
	 */
	private LeptonAt[]				atT;
	private boolean 				loop;
	/**
	 * Entries in the order parsed; stepCurrent stops at the first entry whose time lies in the
	 * future, so the order must be ascending by t.
	 */
	private Vector<LeptonAt> 	  	ats = new Vector<LeptonAt>();
	public  String	 				scriptID;
	public  boolean					snapOnLoop = false;
	public	boolean					isInitScript = false;
	private boolean                 firstView = true;
	public  boolean                 spawned;
	/**
	 * Variable to required value, checked by testPreconditions before playing or jumping.
	 */
	public  Hashtable<String,String> pre = null;
	/**
	 * Variable to value, written to globals by setAssignments when the script finishes.
	 */
	public  Hashtable<String,String> assign = null;
	public  int						numBefores = 0;
	/**
	 * beforeScript and beforeDuration are parallel lists with numBefores entries; each before
	 * script is played and finished before this script's entries start.
	 */
	private Vector<String>			beforeScript =  new Vector<String>();
	private Vector<Float>			beforeDuration = new Vector<Float>();
	private int						numAts = 0;
	private int						     currentState = STATE_FINISHED;
	private float					myDuration=0;  // float secs = t of last at


	/**
	 * Per entry, true while executeAt reported that the entry still needs further frames;
	 * hasRunningAts is true if any entry was marked in the latest pass.
	 */
	private  boolean[]				atRunning = null;
	private  double            		currentTime =0.0f;
	private  boolean				hasRunningAts = false;
	/**
	 * Index of the before script being stepped, and the speed factor applied to its elapsed time
	 * so it ends within its requested duration.
	 */
	private  int					currentBeforeIdx = 0;
	private  float					currentBeforeRate = 0.0f;
	/**
	 * Scratch result of executeAt: true while the current entry must be executed again on later
	 * frames.
	 */
	private  boolean 				leaveRunning = false;
	/**
	 * Index of the first entry not yet started; every entry below it has been started.
	 */
	private  int          		currentAtIdx = 0;
	
	public static LeptonScript[] 	scriptsArray = new LeptonScript[0];
	/**
	 * Script being built; addAt, addBefore, addPre, addAssign and endScript all act on it, so they
	 * are only valid after addScript or the JSON constructor.
	 */
	private static LeptonScript    parsedScript;
	public static boolean			lastScriptIsInit;
	public static String            lastJSON;
	
	/**
	 * Zeroes the running count and unpauses; the scripts stored in Lepton.MODEL are left in place.
	 */
	public static void resetScripts(){
		scriptsArray = new LeptonScript[0];
		RUNNING_COUNT = 0;
		ANIMATION_PAUSED = false;
	}
	

	/**
	 * Starts an XML script definition; the entries that follow are attached by addAt and the
	 * others until endScript.
	 */
	public static  void addScript(Attributes attributes) {
		// create script and register
		parsedScript = new LeptonScript(attributes);
		Lepton.MODEL.scripts.put (parsedScript.scriptID,parsedScript);
	}
	
	/**
	 * Parses one whole JSON script object; the constructor sets parsedScript to the new script, so
	 * endScript finalises it. A redefined id is reported but still replaces the previous script.
	 */
	public static void addScriptFromUI (String json){
		
		LeptonScript.lastJSON=json;
		char[] ca = json.toCharArray();
		CharArrayReader car = new CharArrayReader (ca);
		JsonReader reader   = new JsonReader(car);
		LeptonScript newScript = new LeptonScript(reader);
		String scriptName=newScript.scriptID;
		LeptonScript previous=Lepton.MODEL.scripts.get(scriptName);
		if (previous != null) {
 			UI.execute ("console.error(\"addScript: script "+scriptName+" redefined\")");
		}
		Lepton.MODEL.scripts.put (scriptName,newScript);	
		endScript ();
	}
	
	/**
	 * Reads an array of objects such as [{"variable":"door","value":"open"}], which puts door to
	 * open in the map. Pairs without a variable are dropped, and a later pair for the same
	 * variable overwrites an earlier one.
	 */
	private void parseVariableValuePairs (JsonReader reader,Hashtable<String,String> map) throws IOException {
		reader.beginArray();
   	   	while (reader.hasNext()) {
   	   		reader.beginObject();
   	   		String variable=null;
   	   		String value="";
   	   		while (reader.hasNext()) {
   	   			String key=reader.nextName();
   	   			if (key.equals("variable")) {
   	   				variable=reader.nextString();
   	   			} else if (key.equals("value")){
   	   				value=reader.nextString();
   	   			}else {
   	   				// Unknown members must still be consumed to keep the reader positioned; this
   	   				// reads them as strings, so their values are expected to be strings.
   	   				reader.nextString();
   	   	 			UI.execute ("console.error(\"addScript: invalid 'pre' or 'assign'  attribute "+key+"\")");
   	   			}
   	   		}
   	   		// Pairs lacking a variable are dropped; a missing value is stored as "".
   	   		if (variable != null) map.put(variable,value);
   	       reader.endObject();
   	   }
   	 reader.endArray();
		
	}
	
	/**
	 * Reads an array of {script, duration} objects, where duration defaults to 0. Entries without
	 * a script are dropped, which keeps both vectors parallel with numBefores.
	 */
	private void parseBefores (JsonReader reader) throws IOException {
		reader.beginArray();
		while (reader.hasNext()) {
			String script = null;
			Float duration = new Float(0);
			reader.beginObject();
			while (reader.hasNext()) {
   	   			String key=reader.nextName();
   	   			if (key.equals("script")) {
   	   				script=reader.nextString();
   	   			} else if (key.equals("duration")){
  	   				duration=new Float(reader.nextDouble());
   	   			}else{
   	   				reader.nextString();
   	    			UI.execute("console.error(\"addScript: invalid 'before' attribute "+key+"\")");
   	   			}
   	   		}
			if (script != null) {
				beforeScript.add(script);
				beforeDuration.add(duration);
				numBefores++;
			}
			reader.endObject();
		}
		reader.endArray();
	}

	/**
	 * Freezes the parsed entries into atT and sizes atRunning to match. myDuration becomes the t
	 * of the last entry; for entries at 0, 2 and 5 it is 5. With no entries it stays 0.
	 */
	public static void endScript() {
		
		// make a permanent at entry array
		parsedScript.atT = new LeptonAt[parsedScript.numAts];
		parsedScript.ats.toArray(parsedScript.atT);
		parsedScript.atRunning =  new boolean[parsedScript.numAts];
		
		if (parsedScript.numAts > 0) {
			parsedScript.myDuration = parsedScript.atT[parsedScript.numAts - 1].t;
	    }
	}
	
	/**
	 * Reads the keys id, pre, assign, before and at, and skips any others. On an IOException the
	 * trace is printed and the partly filled script is kept.
	 */
	public LeptonScript(JsonReader reader) {
			
			parsedScript=this;
			try{
				reader.beginObject();
 			   while (reader.hasNext()) {
 	   	   			String key=reader.nextName();
 	   	   			if (key.equals("id")) {
 	   	   				scriptID=reader.nextString();
						isInitScript = scriptID.equals(Lepton.INIT_SCRIPT_NAME);
 	   	   			} else if (key.equals("pre")){
 	   	   				if (pre == null) pre=new Hashtable<String,String>();
 	   	   				parseVariableValuePairs (reader,pre);
 	   	   			}else if (key.equals("assign")){
 	   	   				if (assign == null) assign=new Hashtable<String,String>();
 	   	   				parseVariableValuePairs (reader,assign);
 	   	   			}else if (key.equals("before")){
 	   	   				parseBefores (reader);
 	   	   			}else if (key.equals("at")){
 	   	   				reader.beginArray();
 	   	   				while (reader.hasNext()){
 	   	   					LeptonAt newAt= 
 	   	   						new LeptonAt(reader);
 	   						// In the init script the first view entry is forced to t=0 when it is
 	   						// the first entry or the previous entry is at 0. Entries [t=0
 	   						// sequence, t=3 view] move the view to 0, while [t=1, t=3 view]
 	   						// reports an error and keeps 3. firstView limits this to one entry.
 	   						if (isInitScript && newAt.view != null && firstView ) {	
 	   						      if (numAts != 0 ) {
 				                  if (ats.elementAt(numAts-1).t != 0)
 									UI.printError("Incorrect T value of <at view> in Init script");
 	   						      else  {
 	   						    	  newAt.t = 0;
 	   						      }
 	   						      } else {
 	   						    	  newAt.t = 0;
 	   						      }
 	   						      firstView = false;
                             }  //read <at />

 	   	   					ats.add(newAt);
 	   	   					numAts++;				
 	   	   				}
 	   	   				reader.endArray();
 	   	   			} else {
 	   	   				reader.skipValue();
 	   	   			}
 			   }
 			  reader.endObject();  
			}catch (IOException ioex) {
				ioex.printStackTrace(System.err);
			}
	}	
	
	// from XML
	public LeptonScript(Attributes attributes) {
		// Spaces in the XML id become underscores, so "intro scene" is stored as "intro_scene";
		// the JSON path keeps the id as given.
		scriptID = LeptonModel.getStringValue (attributes, "id", null).replace(" ","_");
 		isInitScript = scriptID.equals (Lepton.INIT_SCRIPT_NAME);
		// set count and index vars
		numBefores = 0;
		
		beforeScript =  new Vector<String>();
		beforeDuration = new Vector<Float>();
		numAts = 0;
		// for debug and reporting
		LeptonModel.getIntValue (attributes, "length", 0);
		currentState = STATE_FINISHED;
		
		myDuration=0;  // float secs = t of last at

		atRunning = null;
        currentTime =0.0f;
		hasRunningAts = false;
		currentBeforeIdx = 0;
		currentBeforeRate = 0;
		leaveRunning = false;
		currentAtIdx = 0;
	}
	
	/**
	 * Applies the same init-script correction of the first view entry as the JSON constructor,
	 * logging a warning whenever it changes t.
	 */
	public static  void addAt(Attributes attributes) {
		LeptonAt newAt= new LeptonAt(attributes);
	
		if (parsedScript.isInitScript && newAt.view != null && parsedScript.firstView ) {						
		      if (parsedScript.numAts != 0 ) {
		      if ((parsedScript.ats.elementAt(parsedScript.numAts-1)).t != 0)
		          UI.printError("Incorrect T value of <at view> in Init script");
		      else  {
		    	  newAt.t = 0; Log.w(TAG, "T value of at in init script corrected");
		      }
		      } else {
		    	  newAt.t = 0; Log.w(TAG, "T value of at in init script corrected");
		      }
		      parsedScript.firstView = false;       
		 }  
		 	
		parsedScript.ats.add(newAt);
		parsedScript.numAts++;				

	}	
	
	/**
	 * Unlike the JSON path, every before element is appended, with script defaulting to "" and
	 * duration to 0.
	 */
	public static void addBefore(Attributes attributes) {
		String script = LeptonModel.getStringValue(attributes,"script","");
		float duration=LeptonModel.getFloatValue(attributes,"duration",0.0f);
		parsedScript.beforeScript.add(script);
		parsedScript.beforeDuration.add(new Float(duration));
		parsedScript.numBefores++;
	}	
	
	/**
	 * Hashtable.put throws NullPointerException for a null key or value, so both attributes must
	 * yield strings.
	 */
	public static void addPre(Attributes attributes) {
		if (parsedScript.pre == null) parsedScript.pre = new Hashtable<String, String>();
		String varName 	 = LeptonModel.getStringValue(attributes,"variable",null);
		String varValue = LeptonModel.getStringValue(attributes,"value",null);
		parsedScript.pre.put(varName,varValue);
	}	
	
	/**
	 * Same pattern as addPre, filling the map that setAssignments applies when the script
	 * finishes.
	 */
	public static void addAssign(Attributes attributes) {
		if (parsedScript.assign == null) parsedScript.assign = new Hashtable<String, String>();
		String varName 	 = LeptonModel.getStringValue(attributes,"variable",null);
		String varValue = LeptonModel.getStringValue(attributes,"value",null);
		parsedScript.assign.put(varName,varValue);
	}	
	
	//------------  UTILITIES
	
	public static void postScriptPaused (boolean paused) {
		// Builds a statement such as lepton.currentScriptPaused=true; for UI.execute.
		UI.execute ("lepton.currentScriptPaused="+paused+";");
	}
	
	public static void postCurrentTime (String scriptName,float t) {
		
 	   // Multi-script mode keeps one object keyed by script name, created once and guarded by
 	   // currentScriptTimeDefined. A negative t writes undefined; for example ("intro", 2.5) gives
 	   // lepton.currentScriptTime['intro']=2.5;.
 	   if (MULTI_SCRIPT) {
            if (!Lepton.MODEL.currentScriptTimeDefined) {
    		    UI.execute ("lepton.currentScriptTime = {};");
                Lepton.MODEL.currentScriptTimeDefined = true;
      	   }
            if (t < 0) 
             UI.execute ("lepton.currentScriptTime['" + scriptName + "']=undefined;");
            else 
		     UI.execute ("lepton.currentScriptTime['" + scriptName + "']=" + t+ ";");
		 }
		 else if (scriptName.equals( "undefined")) {
			 UI.execute ("lepton.currentScriptID=undefined; lepton.currentScriptTime=undefined;");
		 } else
		  UI.execute ("lepton.currentScriptID='"+scriptName+"'; lepton.currentScriptTime="+t+";");
	}
	public static void pauseScript (boolean byMouse) {
		// In single-script mode there is nothing to pause while no script is running.
		if (Lepton.RUNNING == null && !MULTI_SCRIPT) return;
		// A pause held by the other kind of caller is left alone; a mouse pause is not replaced by
		// a non-mouse pause.
		if (ANIMATION_PAUSED) {
			if (ANIMATION_PAUSED_BY_MOUSE != byMouse) return;
		}
		if (TRACE_CURRENT_TIME_MODE) {
			// The paused notice is posted only on the change from running to paused.
			if (!ANIMATION_PAUSED) postScriptPaused(true);
		}
		ANIMATION_PAUSED = true;
		ANIMATION_PAUSED_BY_MOUSE = byMouse;
		
	}
	public static void continueScript (boolean byMouse) {
		if (Lepton.RUNNING == null && !MULTI_SCRIPT) return;
		// Only the kind of caller that paused can resume.
		if (ANIMATION_PAUSED) {
			if (ANIMATION_PAUSED_BY_MOUSE != byMouse) return;
		}		
		if (ANIMATION_PAUSED) {
		   // LAST_TIME is reset to now so the next elapsed time computed in performScript starts
		   // from the resume and does not include the paused interval.
		   Lepton.LAST_TIME = Lepton.getTime();
		   ANIMATION_PAUSED = false;
		if (TRACE_CURRENT_TIME_MODE) postScriptPaused(false);
		}
	}
	private void setState (int state) {
		// Leaving FINISHED increments the count and entering it decrements it; moves between
		// active states and repeats of the same state leave it unchanged.
		if (state != currentState) {
			if (state == STATE_FINISHED) RUNNING_COUNT--;
			else if (currentState == STATE_FINISHED) RUNNING_COUNT++;
			currentState = state;
		}
	}
	public boolean prepareToPlay() {
		// Failing preconditions finish a non-looping script and return false; a looping script
		// goes on.
		if (!testPreconditions()) {
			// follow setState pattern
			if (loop) {
				// a looping script keeps playing even if preconditions fail
			}
			else {
				setState(STATE_FINISHED);
				return false;
			}
		}
		currentTime = 0;
		setState(STATE_WAITING_FOR_BEFORE);
		clearRunningAts();
		// Walks the before list and leaves currentBeforeIdx on the first before script whose
		// prepareToPlay succeeds; stepCurrent then steps it from there.
		if (numBefores> 0) {
			currentBeforeIdx = 0;
			while (currentBeforeIdx < numBefores) {
				LeptonScript b = Lepton.MODEL.scripts.get(beforeScript.elementAt(currentBeforeIdx));
				currentBeforeRate = 1.0f;
				if (beforeDuration.elementAt(currentBeforeIdx).floatValue() >= 0) {
					// make beforeScript be done by this time
					currentBeforeRate = b.getDuration()/(beforeDuration.elementAt(currentBeforeIdx).floatValue() + 0.001f);
				}
				if (b.prepareToPlay()) return true;
				currentBeforeIdx++;
			
			}
			return true;
			// drop thru to stepCurrent
		}
		else return true;
	}
	/**
	 * Extends the script's own duration by its spawned scripts, recursively. With myDuration 5 and
	 * an entry at t=3 spawning a script of length 4, the result is 7.
	 */
	private float getDuration() {
		float duration = myDuration;
		for (int i = 0;i < numAts;i++) {
			if (atT[i].script != null) {
				LeptonScript spawn = Lepton.MODEL.scripts.get(atT[i].script);
				float spawnEndTime = atT[i].t + spawn.getDuration();
				if (spawnEndTime > duration) duration = spawnEndTime;
			}
		}
		return duration;
	}
	private void clearRunningAts() {
		for (int i = 0;i < numAts;i++) atRunning[i] = false;
		hasRunningAts = false;
	}
	// executes an At track atT[i]
	// cursorTime is the absolute script time, elapsedTicks is the interval since the last executeAt
	public boolean executeAt(int idx,double elapsedTicks,double cursorTime,boolean atJump) {
		if (Lepton.MODEL == null) return false;
		int next;
		String ease;
		leaveRunning = false;
		float beginTime = atT[idx].t;
		
		Hashtable<String, String> assign = atT[idx].assign;
		if (elapsedTicks == 0 && assign != null) {
			Enumeration<String>  vars = assign.keys();
			while (vars.hasMoreElements()) {
				String var = vars.nextElement();
				String value = assign.get(var);
				UI.setGlobalVar(var, value,true);
			}
		}
		// first run the spawned script
		if (atT[idx].script != null) {

			LeptonScript spawned_script = Lepton.MODEL.scripts.get(atT[idx].script); 
			// A spawned script keeps the entry running until its own stepCurrent reports it
			// finished. On a jump it is moved to the time elapsed since this entry began.
			spawned_script.spawned = true;
			leaveRunning = true;
			if (atJump)
				spawned_script.jumpCurrent(cursorTime-beginTime,false,true,false);
			else if (elapsedTicks == 0)
				spawned_script.prepareToPlay();
			else if (spawned_script.stepCurrent(elapsedTicks)) {
			  leaveRunning = false; 
			}
		}
		// next names the entry this one blends toward; only a later index forms a transition. With
		// begin 2, next t 6 and cursor 3, the fraction is 0.25. When the next entry has the same
		// time, fraction stays 1, and with no later entry it stays 0.
		next = atT[idx].next;
		float changeRate = 0.0f;
		float fraction = 0.0f;    
		
		if (next > idx) {
			changeRate = (atT[next].t - beginTime);
			fraction = 1;
		}
		if (changeRate > 0)  {
			fraction = (float)((cursorTime - beginTime)/changeRate);
			if (fraction > 1.0f) fraction = 1.0f;
		}
		// The entry keeps running until its transition is complete.
		if (next > idx && fraction < 1) leaveRunning = true;
		
		ease = atT[idx].ease;
		// Ease.ease remaps the fraction with the named curve before it is used for views and
		// sequences.
		if (ease != null) fraction = Ease.ease(ease, fraction);
		
		if (atT[idx].view != null) {
			LeptonView nextView = null;
			// The view object is looked up once and cached on the entry.
			LeptonView loView =(atT[idx].viewObject != null)? 
					atT[idx].viewObject : (atT[idx].viewObject = Lepton.MODEL.views.get(atT[idx].view));
   			if (loView != null) {
				if (VIEW_TRANSITION_FROM_CURRENT && !CURRENT_VIEW_SET && next > 0) {
				  loView.copy(LeptonView.CAMERA);
				  System.out.println("loView.setCurrent(CAMERA)");
				  CURRENT_VIEW_SET = true;
				}
				if (atT[next].view != null) {
					nextView = (atT[next].viewObject != null)? 
							atT[next].viewObject : (atT[next].viewObject = Lepton.MODEL.views.get(atT[next].view));
				}

				// Below 0 the camera takes this view, at 1 or more the next view, and in between a
				// blend; without a next view it takes this view.
				if (nextView != null) {
					if (fraction < 0) 
						LeptonView.CAMERA.setCurrent(loView,false);
					else if (fraction >= 1) 
						LeptonView.CAMERA.setCurrent(nextView, false);
					else {
						LeptonView.CAMERA.setInterpolated(loView, nextView, fraction);

					}
				}
				else LeptonView.CAMERA.setCurrent(loView,false);
			}
		}
		LeptonAt curAt = atT[idx];
					
		if (curAt.sequence != null) {
			// An explicit seqID selects a sequence item directly. Otherwise the position moves
			// from this entry's wp toward the next entry's wp; for 0.2 to 0.6 at fraction 0.5 it
			// is 0.4, capped at 1. A finished entry is set to the end value.
			LeptonSequence loSeq = 
					curAt.seqObject != null? curAt.seqObject 
							: (curAt.seqObject = Lepton.MODEL.sequences.get(curAt.sequence));
			if (loSeq != null) {	
				float fromP = curAt.wp;
				float toP = fromP;
				String seqID = curAt.seqID;
				if (seqID != null) loSeq.setCurrentID(seqID);
				else {
					if (next > idx)
                        toP = atT[next].wp;
					if (!leaveRunning)	 
						loSeq.setCurrentP(toP);	
					else {		
						float pos = fromP + (fraction * (toP - fromP));
					    if (pos > 1.0f) pos = 1.0f;
						loSeq.setCurrentP (pos);
					}
				}
			}
		}
		
		if (leaveRunning) { atRunning[idx] = true; hasRunningAts = true;return true;}
		else  { atRunning[idx] = false;return false;}
		
	}
	
	/*
	 Jump current time to positions and execute at entries, but does not play the tracks 
	 Also called with before entries setting loop and assumption that time is greater
	*/
	public boolean jumpCurrent(double toTime,
							   boolean snapAfterChange, 
							   boolean setRunning, 
							   boolean loop) {
		
		int size;
		LeptonScript pre;
 		// sanity check: if no model the scripts won't work
		if (Lepton.MODEL == null) return false;
		// Fails without changing anything when preconditions are unmet; negative times are clamped
		// to 0.
		if (!testPreconditions()) return false;
		if (toTime < 0) toTime = 0;

		clearRunningAts();
		
		// The loop flag can only be set here, never cleared.
		if (loop) this.loop = loop;
		// Each before script is jumped to its full duration first, recursively, so its end state
		// is in place before this script's entries apply.
		size = beforeScript.size();
		for (int i = 0; i < size ; i++) {
			pre = Lepton.MODEL.scripts.get(beforeScript.elementAt(i));
			pre.jumpCurrent(pre.getDuration(), false, false, loop);
		}
		
		// Starts every entry whose t is at most toTime, in order, so later views override earlier
		// ones. For entries at 0, 2 and 5 and toTime 3, two entries run and currentAtIdx ends at
		// 2, where stepCurrent continues.
		currentAtIdx = 0;
		while (currentAtIdx < numAts) {
			if (atT[currentAtIdx].t <= toTime) {
 				executeAt(currentAtIdx,0,toTime,true);
					
			}
			else break;
			currentAtIdx++;
		}
		// Without setRunning the script always ends finished and its assignments are applied, as
		// at a normal end.
		if (toTime < myDuration && setRunning) {
			setState(STATE_PLAYING);
			if (!MULTI_SCRIPT) Lepton.RUNNING = this;
			if (TRACE_CURRENT_TIME_MODE && !spawned ) postCurrentTime(scriptID,(float) toTime);
		}
		else if (hasRunningAts && setRunning) {
			setState(STATE_WAITING_FOR_TASKS);
			if (!MULTI_SCRIPT) Lepton.RUNNING = this;
		}
		else {
			setAssignments();
			
			setState(STATE_FINISHED);
			POST_PRECONDITIONS = TRACE_PRECONDITIONS;
			POST_SCENE_CHANGE = true;
			if (TRACE_CURRENT_TIME_MODE && !spawned ){
				   if (MULTI_SCRIPT) postCurrentTime(scriptID,-1);
				else postCurrentTime("undefined",0);
			}
		}
		currentTime = toTime;
		if (snapAfterChange) LeptonView.CAMERA.snapCamera();
		return true;
	}
	/*
	Move the current time cursor and play the tracks 
   It will initiate next at a time and end currentScript and Run next
   Returns true when the script has finished
    */
	public boolean stepCurrent(double deltaTicks) {
		int	   i;
		double atTime;
		
		if (Lepton.MODEL == null) return false;

		if (currentState == STATE_FINISHED) return true;
		
		// The first before was prepared by prepareToPlay, so it is not prepared again (i is 0).
		// Each later before is prepared as it is reached and skipped if that fails. All befores
		// share this frame's delta, each scaled by its own rate.
		if (currentState == STATE_WAITING_FOR_BEFORE) {
			i = 0;
			while (currentBeforeIdx < numBefores ) {
				LeptonScript b = Lepton.MODEL.scripts.get(beforeScript.elementAt(currentBeforeIdx));
				if (i != 0) {
					currentBeforeRate = 1.0f;
					if (beforeDuration.elementAt(currentBeforeIdx).floatValue() >= 0) {
						// make beforeScript be done by this time
						currentBeforeRate = b.getDuration()/(beforeDuration.elementAt(currentBeforeIdx).floatValue() + 0.001f);
					}
					if (!b.prepareToPlay()) {
						currentBeforeIdx++;
						continue;
					}
				}
								
				if (!b.stepCurrent(currentBeforeRate * deltaTicks)) {
					return false;
				}
				currentBeforeIdx++;
				i = 1;	
					
			}
			// Once every before has finished, playback starts at time 0, so this frame's delta is
			// not added to currentTime.
			clearRunningAts();
			setState(STATE_PLAYING);
			currentTime = 0;
			currentAtIdx = 0;
			// drop thru to executing the at entries
		}
		else currentTime += deltaTicks;
 		if (TRACE_CURRENT_TIME_MODE && !spawned ) postCurrentTime(scriptID,(float) currentTime);
		// The flag is cleared first and set again by executeAt for each entry that is still
		// running; only started entries, below currentAtIdx, are revisited.
		if (hasRunningAts) {
			hasRunningAts = false;
			for (i = 0;i < currentAtIdx;i++) {
				if (atRunning[i]) {
 						executeAt(i,deltaTicks,currentTime,false);
				}
			}
		}
		// Starts each newly due entry. At currentTime 2.1 with entries at 2.0 and 3.0, only the
		// first starts, and a script in WAITING_FOR_TASKS starts none.
		if (currentState == STATE_PLAYING) {
			while (currentAtIdx < numAts) {
		    	 
 		    	atTime = atT[currentAtIdx].t;
 				if (atTime <= currentTime) {
					executeAt(currentAtIdx,0,currentTime,false);
				}
				else break;
					currentAtIdx++;
			}
		}
		// Finishing needs time strictly past myDuration and no running entries; spawned scripts
		// keep their entry running, which holds the script in WAITING_FOR_TASKS.
		if (currentTime > myDuration) {
			if (!hasRunningAts) {
				setAssignments();
				setState(STATE_FINISHED);
				
				POST_PRECONDITIONS = TRACE_PRECONDITIONS;
				POST_SCENE_CHANGE = true;
				if (TRACE_CURRENT_TIME_MODE && !spawned){
					if (MULTI_SCRIPT) postCurrentTime(scriptID,-1);
					else postCurrentTime("undefined",0);
				}	
				if (Lepton.ARCoreMode()) { 
					Lepton.arcore.animationEnded();
				}
				return true;
			}
			else {
				setState(STATE_WAITING_FOR_TASKS);
				Log.e(TAG, "STATE_WAITING_FOR_TASKS");
			}
		}
		return false;
		
	}

	/**
	 * Copies each end assignment into the globals; Hashtable order, so no order between variables
	 * is guaranteed.
	 */
	private void setAssignments() {
		if (assign != null) {
			Enumeration<String>  vars = assign.keys();
			while (vars.hasMoreElements()) {
				String var = vars.nextElement();
				UI.setGlobalVar(var, assign.get(var),true);
			}
		}
	}
	
	/*
	 if current Script is running it is interupted and STATE_FINISHED
	 */
	public static void interruptScript(String scriptName) {
		
		// The name "undefined" interrupts every script. In multi-script mode each matching
		// unfinished script is finished with looping cleared, so it is not replayed.
		if (Lepton.MODEL != null && Lepton.MODEL.scripts != null)
		{
			boolean stopped = false;
			Log.w("Lepton","Interupt script "+ (scriptName.equals("undefined")?"All":scriptName) + " MULTI_SCRIPT="+MULTI_SCRIPT);
			if (MULTI_SCRIPT) {
				
				Enumeration<String> myenum = Lepton.MODEL.scripts.keys();
				
				while(myenum.hasMoreElements())
				{
					LeptonScript scr = Lepton.MODEL.scripts.get(myenum.nextElement());
	                 if (scriptName.equals( "undefined")|| scr.scriptID.equals(scriptName)) {
	                	 if (scr.currentState == STATE_FINISHED) continue;
	                	 stopped = true;
	                	 scr.setState(STATE_FINISHED);
	                	 scr.loop = false;
	                	 if (TRACE_CURRENT_TIME_MODE && !scr.spawned) {
	                		 postCurrentTime (scr.scriptID,-1);
	                	 }
	                	 Log.d("Lepton", "***** Script "+scr.scriptID+ " has been interrupted");
	                 }
				}
				if (stopped) {
				  POST_PRECONDITIONS = TRACE_PRECONDITIONS;
				  UI.postSceneChange();
				}
			}
			else if ( Lepton.RUNNING != null &&
					(scriptName.equals( "undefined")|| scriptName.equals(Lepton.RUNNING.scriptID))) {
				
				      Log.d("Lepton", "***** Interrupt Script "+Lepton.RUNNING.scriptID);
					 Lepton.RUNNING.setState(STATE_FINISHED);
					 if (TRACE_CURRENT_TIME_MODE && !Lepton.RUNNING.spawned) {
						 postCurrentTime("undefined",0);
					 }
                     Lepton.RUNNING = null; // running script interrupted	
                     POST_PRECONDITIONS = TRACE_PRECONDITIONS;
                     UI.postSceneChange();
			}	 
		}
	}

    public static boolean isRunning() {
      if (MULTI_SCRIPT) {
    	  // A script counts as running while its state is not FINISHED.
    	  return runningCount() <= 0 ? false : true;
      }
      else return Lepton.RUNNING == null ? false : true;
    }
    public static int runningCount() {
        if (MULTI_SCRIPT) {
        	return RUNNING_COUNT;
        }
        else return Lepton.RUNNING == null? 0 : 1;

    }
	public static boolean  playScript 		(String  	 scriptName , 
									     	 boolean 	 snapAfterChange,
									     	 boolean 	 loop){
		LeptonScript scriptToRun = null;
		if (Lepton.MODEL == null) {
			Log.d(TAG,"LeptonScript.playScript('"+scriptName+"') is called before model is loaded");
			return false;
		}
		if (Lepton.ARCoreMode()) {
			 Lepton.arcore.animationStarted(); 
		}
		UI.setSceneStable(false);
		scriptToRun = Lepton.MODEL.scripts.get(scriptName);
		if (scriptToRun == null) {
			Log.e("Lepton", "***** Invalid script name "+scriptName);
			return false;
		}
		// Only the init script may be restarted while it is still unfinished; when it starts, it
		// first interrupts every script.
		if (scriptToRun.currentState != STATE_FINISHED && !scriptToRun.isInitScript) {
			Log.d(TAG,"LeptonScript.playScript('"+scriptName+"') is already running");
			return false;
		}
		lastScriptIsInit = scriptToRun.isInitScript;
		if (scriptName == null) return false;

		try {
		    if (lastScriptIsInit) interruptScript(  "undefined" );
		   
			// In single-script mode another running script blocks this one unless it is the init
			// script.
			if (Lepton.RUNNING == null || 
					scriptToRun.isInitScript || MULTI_SCRIPT) {
                if (scriptToRun.prepareToPlay()) {
				  if (!MULTI_SCRIPT) Lepton.RUNNING = scriptToRun;
                  // LAST_TIME is reset so the first elapsed time is measured from this call.
                  Lepton.LAST_TIME =  Lepton.getTime();
                  LeptonView.CAMERA.snapAfterChange = snapAfterChange;
				  scriptToRun.loop = loop;
				  // snapOnLoop is kept only when both snapping and looping are requested, and it
				  // is reused for each repeat.
				  if (snapAfterChange && loop) scriptToRun.snapOnLoop = true;
				  else scriptToRun.snapOnLoop  = false;
				  return true;  
				   
				}
				else {
					Log.d(TAG,"scriptToRun.prepareToPlay()=false");
				}
			}
			
		    else return false;	
		}
		catch (Exception ex)
		{
			ex.printStackTrace(System.out);
			return false;
		}
		
		return false;
	
	}
	public static void performScript()
	{
		Lepton.getTime();
		if (ANIMATION_PAUSED) return;
		if (MULTI_SCRIPT && RUNNING_COUNT == 0) return;
 		POST_SCENE_CHANGE = false;
		POST_PRECONDITIONS = false;
		
		// Elapsed time is the gap since the last frame, 0 while rendering is paused. Gaps over 0.5
		// are dropped rather than carried, as LAST_TIME has already advanced.
		double  elapsed =  Lepton.CURRENT_TIME - Lepton.LAST_TIME;
		if (LeptonRenderer.RENDERING_PAUSED)  elapsed = 0.0f;
		Lepton.LAST_TIME = Lepton.CURRENT_TIME;
		if (elapsed > 0.5) return;
		if (MULTI_SCRIPT) {
			Enumeration myenum = Lepton.MODEL.scripts.keys();
			while(myenum.hasMoreElements())
			{
				LeptonScript scr = Lepton.MODEL.scripts.get(myenum.nextElement());
				 if (scr.currentState != STATE_FINISHED) {
                     scr.performScript(elapsed);
                    
				 }
			}
		}
		else {
			if (Lepton.RUNNING != null) {
				Lepton.RUNNING.performScript(elapsed);
			}
		}
		

		if (POST_SCENE_CHANGE) UI.postSceneChange();
		if (TRACE_PRECONDITIONS && POST_PRECONDITIONS) UI.passPreconditions();

	} 
		
	public void performScript (double  elapsed) {
		Lepton.getTime();
		// On finish, a looping script clears Lepton.RUNNING and replays through playScript, which
		// accepts it because its state is now FINISHED.
		if (stepCurrent (elapsed)) {
			POST_PRECONDITIONS = TRACE_PRECONDITIONS;
			POST_SCENE_CHANGE = true;
			
			if (loop) {
				
				Lepton.RUNNING = null;
				playScript (scriptID,snapOnLoop,true);
			}
			else if (this == Lepton.RUNNING ||
					(MULTI_SCRIPT && RUNNING_COUNT == 0)) {
           		   Log.d(TAG,"ScriptDone fired");
           		   UI.fireEvent ("scriptDone("+ scriptID +")");  // script done
				   Lepton.RUNNING = null;
			}
		 // The rendering-started steps run only once no script remains running, so the init script
		 // and anything it leaves running must all end first.
		 if (LeptonRenderer.INIT_SCRIPT_RUNNING) {
			if (isRunning()) return;
			LeptonRenderer.INIT_SCRIPT_RUNNING = false;
			UI.execPostponed();
			UI.fireEvent("renderingStarted");
			Log.d(TAG,"renderingStarted event fired");
	     }
		 		
  	     
  	    }
	
	}
	
    // true if every precondition variable holds its required global value
    public boolean testPreconditions() { 
    	  String 		globalVarValue;
    	  String 		preValue;
    	  String 		preVar;
    	  Enumeration	keys;
    	  
    	  
    	  if (pre != null) {
    	 
    	    for (keys = pre.keys();keys.hasMoreElements();){
    	    	preVar     =  (String) keys.nextElement();

    	    	preValue   =  pre.get(preVar);
    	        globalVarValue =UI.GLOBAL_VAR.get(preVar);
    	          
    	        // A missing global fails the check. Values are compared as exact strings, so "1"
    	        // and "1.0" differ; a script without pre always passes.
    	        if (globalVarValue == null || !preValue.equals(globalVarValue))  return false;	
       
    	    }
    	 
    	  }
          return true; 
      	
      }
    
	public static void jumpToTime (String scriptName,String time,String snap,String setRunning,String loop) {
		Log.w(TAG, "Jump To Time "+scriptName+" t="+time);
 		float t;
		
 		 LeptonScript scriptToPlay = Lepton.MODEL.scripts.get(scriptName);
 		
		if (scriptToPlay == null) {
			Log.e ("Lepton","Invalid script name: " + scriptName);
		}
		 else {
		 // The string "undefined" jumps to the full duration including spawned scripts; otherwise
		 // "2.5" gives 2.5. Each flag is true only for the exact string "true".
		 if (time.equals("undefined"))
		 t = scriptToPlay.getDuration();
		 else
		 t = Float.parseFloat(time);
		
 		 scriptToPlay.jumpCurrent(t,snap.equals("true"),setRunning.equals("true"),
 		         loop.equals("true"));
     	}
       	 
	}
	
	public static void playInstantly (String scriptName) {
		// Jumps to the end with snapping and without running or looping, so the final state and
		// end assignments apply at once.
		jumpToTime (scriptName,"undefined","true","false","false");
    }
	
	
	public static float getInitScriptTheta() {
		LeptonScript scriptToRun = Lepton.MODEL.scripts.get(Lepton.INIT_SCRIPT_NAME);
		// Scans the init script from its last entry backward and returns the theta of the last
		// view entry's view, or 0 when there is none.
		for (int i = scriptToRun.atT.length - 1; i >= 0;i--) {
				LeptonAt at = scriptToRun.atT[i];
				if (at.view != null) {
					   LeptonView view = Lepton.MODEL.views.get(at.view);
					   Log.d(TAG, "Init view  found theta="+view.theta);
					   return view.theta;
				}
		}
		Log.d(TAG, "Init view not found");
		return 0;
		
	}   
	
}
