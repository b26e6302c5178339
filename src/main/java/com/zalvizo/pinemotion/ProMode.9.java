package com.zalvizo.pinemotion;

import static com.zalvizo.pinemotion.MotorObject.MOTORS_MAP;
import static com.zalvizo.pinemotion.ProModeObject.fps;
import static com.zalvizo.pinemotion.ProModeObject.multilapseSlotActive;
import static com.zalvizo.pinemotion.ProModeObject.multilapseSlotNames;
import static com.zalvizo.pinemotion.ProModeObject.t_delay;
import static com.zalvizo.pinemotion.ProModeObject.t_focus;
import static com.zalvizo.pinemotion.ProModeObject.t_interval;
import static com.zalvizo.pinemotion.ProModeObject.t_motor;
import static com.zalvizo.pinemotion.ProModeObject.t_shutter;
import static com.zalvizo.pinemotion.Utils.pxFromDp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvizo.pinemotion.MotorObject.BezierKeyframe;
import com.zalvizo.pinemotion.MotorObject.Motor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class ProMode extends Activity {
	
    /**
     * All dialogs here are built on this static context rather than on this instance.
     */
    public static Activity context;
    
	public static ProgressDialog progress;
	public static AsyncTask mTask;
	
	private static ScrollView scroll_profiles;
	private static LinearLayout container_main_profiles;
	
	public void showProfileComment(final String profileName) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setTitle(R.string.pro_preset_comment);
		
		String comment = "";
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new FileInputStream(new File(context.getExternalFilesDir(null) + "/PINE/ProMode/", profileName)), null);
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = null;
				
				name = xpp.getName();
				if(eventType == XmlPullParser.START_TAG) {
				} else if(eventType == XmlPullParser.END_TAG) {
					// The comment is read when the general tag ends. getName is null for text
					// events, but it is only dereferenced inside this tag branch. A file without a
					// general tag leaves the comment empty.
					if(name.equals("general")) comment = xpp.getAttributeValue(null, "comment");
				}
				eventType = xpp.next();
			}
		} catch (IllegalArgumentException e1) { e1.printStackTrace();
		} catch (IllegalStateException e1) { e1.printStackTrace();
		} catch (IOException e1) { e1.printStackTrace();
		} catch (XmlPullParserException e1) { e1.printStackTrace(); }
		
		LinearLayout container1 = new LinearLayout(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		container1.setOrientation(LinearLayout.VERTICAL);
		container1.setLayoutParams(params);
		
		final EditText commentEditText = new EditText(context);
		commentEditText.setTextSize(18);
		commentEditText.setText(comment);
		commentEditText.setPadding(40, 40, 0, 30);
		commentEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
		commentEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		commentEditText.setSelection(commentEditText.getText().length());
		
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		commentEditText.setLayoutParams(params1);
		container1.addView(commentEditText);
		builder.setView(container1);
		
		builder.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				
				String line;
				String code = "";
				try {
					BufferedReader reader = new BufferedReader(new FileReader(new File(context.getExternalFilesDir(null) + "/PINE/ProMode/", profileName)));
					while((line = reader.readLine()) != null) {
						// Rewrite the comment attribute in place, escaping it for XML
						if(line.contains("comment=")) {
							// The & must be escaped first; otherwise the & of the entities added
							// afterwards would be escaped again. For example, a<b becomes a&lt;b.
							String escaped = commentEditText.getText().toString().replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
							// This replaces everything from comment= up to the first "/" in the
							// line, which the code expects to be the end of the general tag. Lines
							// are joined without line breaks, which the XML parser does not need.
							line = line.replace(line.substring(line.indexOf("comment="), line.indexOf("/")), "comment=\"" + escaped + "\"");
							Log.i("1", "new line: " + line);
						}
						code += line;
					}
					reader.close();
				} catch (IOException e) { }

				try {
					FileWriter writer = new FileWriter(new File(context.getExternalFilesDir(null) + "/PINE/ProMode/", profileName));
			        writer.write(code);
			        writer.flush();
			        writer.close();
			        Toast.makeText(context, context.getResources().getString(R.string.pro_comment_updated), Toast.LENGTH_SHORT).show();
				} catch (IOException e) { e.printStackTrace(); }
				
			}
		});
		
		builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) { }
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	public void showDeleteProfileDialog(final String profileName) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setTitle(R.string.delete_presets_text);
		
		LinearLayout container = new LinearLayout(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;
		container.setOrientation(LinearLayout.VERTICAL);
		container.setLayoutParams(params);
		
		TextView question = new TextView(context);
		question.setTextSize(16);
		question.setText(context.getResources().getString(R.string.delete_presets_ask_text) + " \""+profileName+"\"");
		question.setPadding(pxFromDp(context, 16), 30, 0, 30);
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params1.gravity = Gravity.CENTER_VERTICAL;
		question.setLayoutParams(params1);
		container.addView(question);
		builder.setView(container);
		
		builder.setPositiveButton(R.string.delete_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
		        
		        File profileFolder = new File(context.getExternalFilesDir(null) + "/PINE/ProMode");
		        // Creating the folder first keeps listFiles from returning null on a fresh
		        // install.
		        if(!profileFolder.exists()) profileFolder.mkdirs();
		        
		        File[] listOfFiles = profileFolder.listFiles();        
		        // Only the file whose name equals profileName is deleted. The list is then rebuilt
		        // so the dialog no longer shows it.
		        for(int i = 0; i < listOfFiles.length; i++) if(listOfFiles[i].getName().equals(profileName)) {
		        	listOfFiles[i].delete();
		        }
		        
		        populateProfilesContainer();
		        Toast.makeText(context, R.string.presets_deleted_text, Toast.LENGTH_LONG).show();
			}
		});
		
		builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) { }
		});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	void loadPreset(String mCurrentPreset) {
		
		// The dialog cannot be cancelled, so the user cannot interact while keyframes are sent.
		progress = new ProgressDialog(context);
		progress.setTitle(R.string.getting_ready);
		progress.setMessage(context.getResources().getString(R.string.sending_keyframes_to_controller));
		progress.setCancelable(false);
		progress.show();
		
		// Only the active multilapse slot is cleared, for every motor. Motors are keyed "1" to
		// size, so the map keys must stay contiguous.
		for(int i = 1; i <= MOTORS_MAP.size(); i++) MOTORS_MAP.get(Integer.toString(i)).keyframesList[multilapseSlotActive].clear();
		
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new FileInputStream(new File(context.getExternalFilesDir(null) + "/PINE/ProMode/", mCurrentPreset)), null);
			int eventType = xpp.getEventType();
			
			int controller_id = 0;
			int motor_id = 0;
			
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String name = null;
				name = xpp.getName();
				if(eventType == XmlPullParser.START_TAG) {
					
					if(name.equals("settings")) {
						// Focus time is not stored in the file, so loading always resets it to 0.
						t_focus = 0;
						// Times are stored in tenths of a second and truncated by the cast, so
						// camera_time="2.5" becomes 25. The writer divides by 10 again, so values
						// round-trip at one decimal.
						t_shutter = (int) (Double.parseDouble(xpp.getAttributeValue(null, "camera_time")) * 10);
						t_delay = (int) (Double.parseDouble(xpp.getAttributeValue(null, "delay_time")) * 10);
						t_motor = (int) (Double.parseDouble(xpp.getAttributeValue(null, "movement_time")) * 10);
						t_interval = (int) (Double.parseDouble(xpp.getAttributeValue(null, "interval_time")) * 10);
						fps = Double.parseDouble(xpp.getAttributeValue(null, "frame_rate"));
					}
					
					if(name.equals("motor")) {
						// Later keyframe elements belong to the motor named by the most recent
						// motor element.
						controller_id = Integer.parseInt(xpp.getAttributeValue(null, "controller_id"));
						motor_id = Integer.parseInt(xpp.getAttributeValue(null, "motor_id"));
					}
					
					if(name.equals("keyframe")) {
						int i = Integer.parseInt(xpp.getAttributeValue(null, "id"));
						double t = Double.parseDouble(xpp.getAttributeValue(null, "time"));
						
						// Position and the two Y control points are scaled by 10 on load, and the
						// writer divides them by 10. Time and the X control points are not scaled.
						// Both sides must change together.
						double k_t = Double.parseDouble(xpp.getAttributeValue(null, "position"));
						
						double k_x1 = Double.parseDouble(xpp.getAttributeValue(null, "controlPointFwX"));
						double k_y1 = Double.parseDouble(xpp.getAttributeValue(null, "controlPointFwY"));
						double k_x2 = Double.parseDouble(xpp.getAttributeValue(null, "controlPointBwX"));
						double k_y2 = Double.parseDouble(xpp.getAttributeValue(null, "controlPointBwY"));
						
						// A keyframe is added to every motor whose controller and motor number
						// match. If no motor matches, the keyframe is dropped.
						for(int k = 1; k <= MOTORS_MAP.size(); k++) {
							Motor mMotor = MOTORS_MAP.get(Integer.toString(k));
							if(mMotor.getBoxNumber() == controller_id && Integer.parseInt(mMotor.getMotorNumber()) == motor_id) {
								// Keyframe ids must run 1, 2, 3, … in document order, because each
								// one is inserted at index id-1 of a list cleared above. The
								// writer below emits ids this way, and a gap or a reordered id
								// makes add throw.
								mMotor.keyframesList[multilapseSlotActive].add((i - 1), new BezierKeyframe(t, k_t * 10, k_x1, k_y1 * 10, k_x2, k_y2 * 10));
							}
						}
					}
				}
				eventType = xpp.next();
			}
		} catch (IllegalArgumentException e1) { e1.printStackTrace();
		} catch (IllegalStateException e1) { e1.printStackTrace();
		} catch (IOException e1) { e1.printStackTrace();
		} catch (XmlPullParserException e1) { e1.printStackTrace(); }
		
		// The transfer task starts even if parsing threw, and then sends whatever keyframes were
		// added before the error.
		mTask = new TaskLoadPreset().execute();
	}
	
	void generateProModeXml(String profileName, String comments) {

        File myFile = null;
        FileOutputStream fOut;
        try {
        	
	        File profileFolder = new File(context.getExternalFilesDir(null) + "/PINE/ProMode");
	        if(!profileFolder.exists()) profileFolder.mkdirs();
	        
			myFile = new File(context.getExternalFilesDir(null) + "/PINE/ProMode/", profileName);
			fOut = new FileOutputStream(myFile);
			
			XmlSerializer s = Xml.newSerializer();
		    StringWriter writer = new StringWriter();
		    s.setOutput(writer);
		    
		    s.startDocument("utf-8", false);
		    // The loaders find elements by name only, so the attribute order within an element
		    // does not matter.
		    s.startTag(null, "bfm");
		    s.attribute(null, "version", "a");
		    
		    s.startTag(null, "general");
		    s.attribute(null, "comment", comments);
		    s.endTag(null,"general");
		    
		    s.startTag(null, "settings");
		    // String.format uses the default locale, which may print a decimal comma. Replacing it
		    // with a dot keeps the file readable by Double.parseDouble on load, so 25 is written
		    // as "2.5" in every locale.
		    s.attribute(null, "camera_time", String.format("%.1f", ((double)t_shutter) / 10).replaceAll(",", "."));
		    s.attribute(null, "delay_time", String.format("%.1f", ((double)t_delay) / 10).replaceAll(",", "."));
		    s.attribute(null, "movement_time", String.format("%.1f", ((double)t_motor) / 10).replaceAll(",", "."));
		    s.attribute(null, "interval_time", String.format("%.1f", ((double)t_interval) / 10).replaceAll(",", "."));
		    s.attribute(null, "frame_rate", String.format("%.2f", fps).replaceAll(",", "."));
		    s.endTag(null,"settings");
		    
		    for(int k = 1; k <= MOTORS_MAP.size(); k++) {
				
		    	Motor mMotor = MOTORS_MAP.get(Integer.toString(k));
		    	s.startTag(null, "motor");
		    	s.attribute(null, "controller_id", Integer.toString(mMotor.getBoxNumber()));
		    	s.attribute(null, "motor_id", mMotor.getMotorNumber());
		    	
		    	for(int i = 0; i < mMotor.keyframesList[multilapseSlotActive].size(); i++) {
					s.startTag(null, "keyframe");
					s.attribute(null, "controlPointBwY", String.format("%.1f", (mMotor.keyframesList[multilapseSlotActive].get(i).controlPointBwY) / 10).replaceAll(",", "."));
					s.attribute(null, "controlPointBwX", String.format("%.1f", mMotor.keyframesList[multilapseSlotActive].get(i).controlPointBwX).replaceAll(",", "."));
					s.attribute(null, "controlPointFwY", String.format("%.1f", (mMotor.keyframesList[multilapseSlotActive].get(i).controlPointFwY) / 10).replaceAll(",", "."));
					s.attribute(null, "controlPointFwX", String.format("%.1f", mMotor.keyframesList[multilapseSlotActive].get(i).controlPointFwX).replaceAll(",", "."));
					// "%.1f" keeps one decimal of the unscaled value, so a position of 1234.56 is
					// saved as "123.5" and reloads as 1235.
					s.attribute(null, "position", String.format("%.1f", (mMotor.keyframesList[multilapseSlotActive].get(i).position) / 10).replaceAll(",", "."));
					s.attribute(null, "time", String.format("%.1f", mMotor.keyframesList[multilapseSlotActive].get(i).time).replaceAll(",", "."));
					// Ids are written 1-based and in list order, which is exactly the order
					// loadPreset needs to rebuild each list by index.
					s.attribute(null, "id", Integer.toString(i + 1));
					s.endTag(null, "keyframe");
				}
		    	s.endTag(null, "motor");
				
			}
		    
		    s.endDocument();
		    s.flush();
		    
		    // The whole document is built in memory first. Android's default charset is UTF-8,
		    // which matches the declared encoding.
		    fOut.write(writer.toString().getBytes());
		    fOut.close();
		    
		} catch (FileNotFoundException e) { e.printStackTrace();
		} catch (IllegalArgumentException e) { e.printStackTrace();
		} catch (IllegalStateException e) { e.printStackTrace();
		} catch (IOException e) { e.printStackTrace(); }
	}
	
	void showRenameSlotDialog(final int id_slot) {
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		String slot_text = context.getResources().getString(R.string.rename_slot);
		// id_slot is zero-based, while the title and hint show it one-based.
		int id = id_slot + 1;
		builder.setTitle(slot_text + " " + id);
		builder.setCancelable(false);
		
		LinearLayout container1 = new LinearLayout(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.CENTER;
		container1.setOrientation(LinearLayout.VERTICAL);
		container1.setLayoutParams(params);
		
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params1.setMargins(pxFromDp(context, 16), pxFromDp(context, 16), pxFromDp(context, 16), pxFromDp(context, 16));
		
		final EditText input = new EditText(context);
		input.setInputType(InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		input.setText(multilapseSlotNames[id_slot]);
		input.setHint(context.getResources().getString(R.string.rename_slot) + " " + id);
		input.setLayoutParams(params1);
		container1.addView(input);
		builder.setView(container1);
		
		builder.setPositiveButton(R.string.set_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {

				// The slot name is stored as typed, empty text included.
				multilapseSlotNames[id_slot] = input.getText().toString();
				updateScreen(0);
			}
		});
		
		builder.setNegativeButton(R.string.cancel_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			    dialog.cancel();
		    }
		});
		
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}
	
	AlertDialog alertDialog;
	void showPresetsDialog() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(false);
		builder.setTitle(R.string.presets_text);
		
		// These views are static and replaced on every open, so populateProfilesContainer always
		// fills the container of the dialog currently shown.
		scroll_profiles = new ScrollView(context);
		scroll_profiles.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		container_main_profiles = new LinearLayout(context);
		LinearLayout.LayoutParams params5 = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	    params5.gravity = Gravity.CENTER;
	    params5.setMargins(0, pxFromDp(context, 20), 0, pxFromDp(context, 10));
	    container_main_profiles.setOrientation(LinearLayout.VERTICAL);
	    container_main_profiles.setLayoutParams(params5);
	    container_main_profiles.setGravity(Gravity.CENTER);
	    populateProfilesContainer();
	    scroll_profiles.addView(container_main_profiles);
		
	    builder.setView(scroll_profiles);
	    
	    builder.setNegativeButton(R.string.back_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				updateScreen(0);
				saveSharedPrefs();
			}
		});
	    
	    builder.setNeutralButton(R.string.import_text, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				Intent intent = new Intent().setType("text/xml").setAction(Intent.ACTION_GET_CONTENT);
				// Request code 123 must match the check in onActivityResult.
				startActivityForResult(Intent.createChooser(intent, context.getResources().getString(R.string.select_file)), 123);
			}
		});
	    
		alertDialog = builder.create();
		alertDialog.show();
	}
	
	private String queryName(ContentResolver resolver, Uri uri) {
		
		// The display name is taken from the first row the provider returns.
		Cursor returnCursor = resolver.query(uri, null, null, null, null);
		int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
		returnCursor.moveToFirst();
		String name = returnCursor.getString(nameIndex);
		returnCursor.close();
		return name;
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        
        if (requestCode == 123 && resultCode == Activity.RESULT_OK) {
        	
            Uri uri = resultData.getData();
                
            try {
            	
            	InputStream  in = getContentResolver().openInputStream(uri);
            	String name = queryName(getContentResolver(), uri);
            	try {
            		// Only the last path segment of the provider-supplied name is used
            		OutputStream out = new FileOutputStream(new File(context.getExternalFilesDir(null) + "/PINE/ProMode/" + new File(String.valueOf(name)).getName()));

            		byte[] buf = new byte[10024];
            		int len;
            		try {
            			// The loop copies until read returns -1; a read of 0 bytes also stops it.
            			while ((len = in.read(buf)) > 0) {
            				out.write(buf, 0, len);
            			}
            		} finally {
            			out.close();
            		}
            	} finally {
            		in.close();
            	}
                
            } catch (Exception e) { e.printStackTrace(); }
            // The presets dialog is reopened even when the copy failed, so the list reflects
            // whatever is now in the folder.
            showPresetsDialog();
        }
    }
}
