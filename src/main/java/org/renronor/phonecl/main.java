package org.renronor.phonecl;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

import org.renronor.misc.DBHelper;
import org.renronor.utils.Utils;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Main activity, will open the window and show the basic UI to search phone
 *
 */
public class main extends Activity {
	
	// Preference keys for EULA acceptance and the last version whose changelog was shown
	private final static String PREF_EULA_ACCEPTED = "eula.accepted";
	private final static String PREF_APP_VERSION = "app.version";
	
	private EditText phone;
	private Button whats;
	private ImageView icon;
	private TextView hint;
	
	private DBHelper dbH; 
	
	private Handler handler;
	private ProgressDialog progressDialog;
	
	private SharedPreferences preferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.phonecl);
		
		// EULA and Changelog
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		if(!preferences.getBoolean(PREF_EULA_ACCEPTED, false)) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setTitle(R.string.eula_title);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Acceptance is stored only here; on any other outcome the activity finishes
					// and the EULA is shown again on the next launch.
					preferences.edit().putBoolean(PREF_EULA_ACCEPTED, true).commit();
				}
			});
			builder.setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			builder.setView(Utils.dialogWebView(this, this.getString(R.string.eula_filename)));
			builder.create().show();
		} // EULA is shown until the user accepts it; refusing or cancelling closes the app
		
		// Read after the EULA dialog is shown, so on a first run both dialogs may appear together.
		final int appversion = this.preferences.getInt(PREF_APP_VERSION, -1);
		final int newappversion = Utils.getAppVersion(this);
		// A missing setting (-1) or a stored version older than the installed one shows the
		// changelog; only pressing OK stores the new version, so cancelling shows it again on the
		// next launch.
		if(appversion < 0 || appversion < newappversion) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(android.R.drawable.ic_dialog_info);
			builder.setTitle(R.string.changelog_title);
			builder.setCancelable(true);
			builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					preferences.edit().putInt(PREF_APP_VERSION, newappversion).commit();
				}
			});
			builder.setView(Utils.dialogWebView(this, this.getString(R.string.changelog_filename)));
			builder.create().show();
		} // Changelog is shown until the current version is stored in the app.version setting
		
		// Other variables initialization
		progressDialog = null;
		handler = new Handler() {
			public void handleMessage(Message msg) {

				switch(msg.what) {
				case 0: // Background DB query result available
					// Recomputes from the current input, so if the text changed while the query
					// ran, the icon reflects the new text, not the one that was queried.
					int resource = numberToDrawable(phone.getText().toString());
					icon.setImageResource(resource);
					icon.setBackgroundResource(R.drawable.empty);
					if(resource==R.drawable.confused_android) hint.setText(getString(R.string.whats_confused));
                    else hint.setText(getString(R.string.whats_found));
					break;
				case 1: // Background update thread message
					// Message 1 is sent whether the update succeeded or threw, so the progress
					// dialog is always closed once the thread ends.
					if(progressDialog!=null && progressDialog.isShowing()) progressDialog.dismiss();
					break;
				case -1: // Error reported by the DB helper
					icon.setImageResource(R.drawable.ic_menu_block);
					icon.setBackgroundResource(R.drawable.empty);
					hint.setText(getString(R.string.whats_error));
					break;
				}
				
			}
		}; 

		// The handler must exist before DBHelper is built, since the helper reports results and
		// errors through it.
		dbH = new DBHelper(this, handler);

		// References to UI elements
		icon = (ImageView) findViewById(R.id.whats_icon);
		hint = (TextView) findViewById(R.id.whats_text);
		phone = (EditText) findViewById(R.id.whats_input);
		
		// onClick events setup
		Button[] button = {(Button) findViewById(R.id.n0),
						   (Button) findViewById(R.id.n1),
						   (Button) findViewById(R.id.n2),
						   (Button) findViewById(R.id.n3),
						   (Button) findViewById(R.id.n4),
						   (Button) findViewById(R.id.n5),
						   (Button) findViewById(R.id.n6),
						   (Button) findViewById(R.id.n7),
						   (Button) findViewById(R.id.n8),
						   (Button) findViewById(R.id.n9)};
		
		for(int i=0; i<10; i++) buttonSetup(button[i],i);

		// Supr and Enter (Whats?) working
		Button supr = (Button) findViewById(R.id.whats_supr);
		supr.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Deletes the single character before the cursor; with the cursor at 0, or no
				// selection (-1), nothing happens.
				int inicio = phone.getSelectionStart();
				if(inicio>0) phone.getText().delete(inicio-1, inicio);
			}
		});
		whats = (Button) findViewById(R.id.whats_whats);
		whats.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Eight digits is the minimum accepted before any lookup is attempted.
				if(phone.length()<8) {
					whats.setClickable(false);
					icon.setImageResource(R.drawable.confused_android);
					icon.setBackgroundResource(R.drawable.empty);
					hint.setText(R.string.invalid_phone);
					// Posted to the UI thread to run a second later, so the invalid-phone text shows
					// meanwhile without blocking the UI.
					Runnable rec = new Runnable(){
						public void run() {
							whats.setClickable(true);
							hint.setText(R.string.whats_suggestion);
						}
					};
					hint.postDelayed(rec, 1000);
				} else {
					int resource = numberToDrawable(phone.getText().toString());
                    if(resource==R.drawable.loading) {
                    	icon.setImageResource(R.drawable.empty);
                    	icon.setBackgroundResource(resource);

                    	// Posted so the animation starts after the background drawable has been
                    	// attached to the view; starting it immediately may have no effect.
                    	Runnable rec = new Runnable() {
							public void run() {
								Drawable draw = icon.getBackground();
								if(draw instanceof  AnimationDrawable) ((AnimationDrawable)draw).start();
							}
						};
						// The icon keeps animating until handler message 0 or -1 replaces the
						// image and clears the background.
						icon.post(rec);

                    	hint.setText(getString(R.string.whats_wait));
                    } else {
                    	icon.setImageResource(resource);
                    	icon.setBackgroundResource(R.drawable.empty);
                        if(resource==R.drawable.ic_menu_block) hint.setText(getString(R.string.whats_error));
                        else if(resource==R.drawable.confused_android) hint.setText(getString(R.string.whats_confused));
                        else hint.setText(getString(R.string.whats_found));
                    }
                }
            }
        });
		
        // MMS Button, will open the messaging app with the phone# and a preset message
		Button mms = (Button) findViewById(R.id.whats_mms);
		mms.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
			    intent.setData(Uri.parse("sms:" + phone.getText().toString()));
			    intent.putExtra("sms_body", main.this.getString(R.string.mms_msg)); 
			    try { startActivity(intent); } catch (ActivityNotFoundException e) { // Unable to start MMS activity
			    	hint.setText(R.string.mms_failed);
			    	e.printStackTrace(); 
			    }
			}
		});
		
        // Call Button, will open a Call window with the phone# set to be called
		Button call = (Button) findViewById(R.id.whats_call);
		call.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_CALL);
			    // ACTION_CALL dials immediately rather than opening the dialer for confirmation.
			    intent.setData(Uri.parse("tel:" + phone.getText().toString()));
			    try { startActivity(intent); } catch (ActivityNotFoundException e) { // Unable to start Dialer
					hint.setText(R.string.call_failed);
					e.printStackTrace(); 
				}
			}
		});

		// EditText without soft input on touch
        this.phone.setOnTouchListener(new View.OnTouchListener() {
        	public boolean onTouch(View v, MotionEvent event) {
                // Turning off the input type while the native handler runs moves the cursor
                // without raising the soft keyboard; the original type is put back so the field
                // keeps its behaviour.
                int inType = phone.getInputType();   // backup the input type
                phone.setInputType(InputType.TYPE_NULL); // disable soft input
                phone.onTouchEvent(event);           // call native handler
                phone.setInputType(inType);          // restore input type
                // Newer platforms place no cursor in a field without input type, so it is placed here.
                if (event.getAction() == MotionEvent.ACTION_UP) phone.setSelection(phone.getOffsetForPosition(event.getX(), event.getY()));
                // Returning true stops the default handling, which would open the keyboard anyway.
                return true;                         // consume touch event
            }
        });

        // Blur and dim whatever is behind the window
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, 
        						  WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND, 
				  				  WindowManager.LayoutParams.FLAG_DIM_BEHIND);
	}
	
	protected void onDestroy() {
		// Dismissing on destroy avoids leaking a dialog window that is still attached to a
		// finished activity.
		if(progressDialog!=null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		super.onDestroy();
	}
	
	// Buttons to Numbers Digits 0-9 event 
	private void buttonSetup(Button b, final int i) {
		b.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Inserts at the cursor, not at the end, so digits can be typed into the middle of
				// the number.
				phone.getText().insert(phone.getSelectionStart(), "" + i);  
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.main_option_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case R.id.update:
			updateDB();
			return true;
		case R.id.about:
			// The dialog is built once by onCreateDialog and then reused by the Activity.
			showDialog(R.id.about);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case R.id.about:
			AlertDialog.Builder builderAbout = new AlertDialog.Builder(this);
			builderAbout.setIcon(R.drawable.icon);
			builderAbout.setTitle(new StringBuilder(getString(R.string.app_name)).append(" ").append(getString(R.string.app_version_name)));
			builderAbout.setCancelable(true);
			builderAbout.setPositiveButton(getString(R.string.about_dialog_close), null);
			builderAbout.setView(Utils.dialogWebView(this, this.getString(R.string.about_filename)));
			dialog = builderAbout.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

    public void updateDB() {
    	// The dialog is created on the UI thread before the worker starts, so message 1 always has
    	// a dialog to close.
    	progressDialog = ProgressDialog.show(this, getString(R.string.downloading), getString(R.string.connecting));
    	Thread t = new Thread() {
    		public void run() {
    			// Errors are only logged; the user sees no failure message, just the progress
    			// dialog closing.
    			try { dbH.update(); } catch (IOException e) { e.printStackTrace();
    			} catch (XmlPullParserException e) { e.printStackTrace(); }

    			handler.sendEmptyMessage(1);
    		}
    	};
    	t.start();
    }
    
    // Logica de las compañías y características de cada prefijo no incluida en la base de datos aún..
    public int numberToDrawable(String phone) {

        if(phone!=null && !phone.equalsIgnoreCase("")) {
        	// Strip separators and other formatting characters from the number
        	phone = phone.trim().replaceAll("[(/)\\-N,.\\*;# ]", "");

        	if(phone.startsWith("+")) {
        		// Cuts the country code and the leading 9 so the lookup sees the same digits as a
        		// local entry, e.g. "+56987654321" becomes "87654321".
        		if(phone.startsWith("+569")) phone = phone.substring(4, phone.length());
        		else if(phone.startsWith("+56")) return R.drawable.line;
				else if(phone.startsWith("+1")) return R.drawable.usa;
        	} else if(phone.startsWith("00")) {
        		// Same cut for the 00 international form: "0056987654321" becomes "87654321".
        		if(phone.startsWith("00569")) phone = phone.substring(5, phone.length());
        		else if(phone.startsWith("0056")) return R.drawable.line;
				else if(phone.startsWith("001")) return R.drawable.usa;
        	} else if (phone.startsWith("0")) return R.drawable.line; // Numbers like this 02A, 03B, 09C always are Chilean

        	// Shorter remainders never reach the database and fall through to the confused icon.
        	if(phone.length()>=4) {
	        	// Runs on the UI thread; a result of LOADING means the lookup is not ready yet, and
	        	// the handler's message 0 later re-runs this method to show the real answer.
	        	String data = dbH.find(phone);
	            
	            // LOADING maps to the animated loading drawable, which the Whats? click handler
	            // starts as a background animation rather than as an image.
	            if(data.equalsIgnoreCase(DBHelper.LOADING)) {
	            	return R.drawable.loading;
	            }
	            
	            // Codes other than the three carriers (and LOADING) fall through to the confused icon.
	            if(data.equalsIgnoreCase(DBHelper.ENTELPCS)) return R.drawable.entelpcs;
	            if(data.equalsIgnoreCase(DBHelper.CLARO)) return R.drawable.claro;
	            if(data.equalsIgnoreCase(DBHelper.MOVISTAR)) return R.drawable.movistar;
        	}
        }
        
        return R.drawable.confused_android;
    }

}
