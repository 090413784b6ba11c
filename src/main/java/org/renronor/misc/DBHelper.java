/*
 * Keeps a local SQLite cache that maps the first four characters of a phone number to a carrier
 * code, and fills it from a SOAP number service. find reads the cache. When a prefix is missing or
 * marked WRONG, it stores LOADING and starts a background thread that calls the service's "find"
 * operation, saves the answer and reports 0 (success) or -1 (failure) to the Handler. update()
 * pulls every row through "getAll". After the constructor, and after each fetch, LOADING and
 * NERROR rows are reset to WRONG so that later find calls retry them.
 */
package org.renronor.misc;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;

import java.io.IOException;

import org.renronor.phonecl.R;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class DBHelper 
				extends SQLiteOpenHelper   
{	

	/**
	 * Number of lookup threads started and not yet finished; find's caller increments it and each
	 * worker thread decrements it.
	 */
	private int nthreads;
	private static final int MAX_THREADS = 4;
	
	private Handler handler;
    
    /**
     * The service address can be overridden through the system property phonecl.numberserver.
     */
    private static final String LOCATION = System.getProperty("phonecl.numberserver", "http://soap.timining.cl/numberserver");
    private static final String NAMESPACE = "urn:number";
	
	private static final int DB_VERSION = 3;
	private static final String DB_TABLE_NAME = "carriers";
	private static final String KEY_NUMBER = "number";
	private static final String KEY_IDCARRIER = "idcarrier";
	private static final String DB_TABLE_CREATE = 
			"CREATE TABLE " + DB_TABLE_NAME + " (" +
			KEY_NUMBER + " text not null," +
			KEY_IDCARRIER + " string);";
	/**
	 * Turns transient marks (LOADING, NERROR) into WRONG, which find treats like a missing row and
	 * looks up again.
	 */
	private static final String DB_TABLE_RESET_NETWORK_MARKS = 
			"UPDATE " + DB_TABLE_NAME + " SET " + KEY_IDCARRIER + "=" + DBHelper.WRONG + " WHERE " + KEY_IDCARRIER + "=" + DBHelper.LOADING + " OR " + KEY_IDCARRIER + "=" + DBHelper.NERROR;
	
	/**
	 * The non-negative codes name carriers; the negative codes are status marks that find returns
	 * or stores in place of a carrier.
	 */
	public static final String UNKNOWN = "0";
    public static final String ENTELPCS = "1";
    public static final String CLARO = "2";
    public static final String MOVISTAR = "3";
    public static final String NERROR = "-5";
    public static final String WRONG = "-4";
    public static final String LOADING = "-2";
    public static final String NILDB = "-3";
    public static final String NIWDB = "-1";
	
    public DBHelper(Context context, Handler handler) 
    {   
    	super(context, context.getString(R.string.db_name), null, DB_VERSION);
    	this.handler = handler;
    	nthreads = 0;
    	
    	//Reseteamos los "instalando" y errores de red a "no encontrados"
    	SQLiteDatabase db = getWritableDatabase();
    	// getWritableDatabase runs onCreate or onUpgrade first if needed, so the table exists
    	// here; rows left LOADING or NERROR by an earlier run become WRONG.
    	db.execSQL(DB_TABLE_RESET_NETWORK_MARKS);
    }

    @Override
    public void onCreate(SQLiteDatabase db) 
    {         
        db.execSQL(DB_TABLE_CREATE);        
    }

	@Override
	public void onUpgrade(SQLiteDatabase db, int versionAnterior,
			int versionNueva) {
		// An upgrade from any version discards every cached row and starts empty.
		db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE_NAME);
		db.execSQL(DB_TABLE_CREATE);
	}
	
	public void update() throws IOException, XmlPullParserException {
		SQLiteDatabase db = getWritableDatabase();
		update(db);
	}
	
	private void update(SQLiteDatabase db) throws IOException, XmlPullParserException {
		HttpTransportSE httpt = new HttpTransportSE(LOCATION);
		httpt.debug = false;

		SoapObject request = new SoapObject(NAMESPACE, "getAll");

		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
    	envelope.dotNet = true;

        envelope.setOutputSoapObject(request);
        
        // Blocks on the network, so callers must run this off the UI thread.
        httpt.call("", envelope);
        
        SoapObject result = (SoapObject)envelope.getResponse();

        int l = result.getPropertyCount();
    	for(int i = 0; i < l; i++) {
    		SoapObject row = (SoapObject)result.getProperty(i);
    		String number = row.getProperty(KEY_NUMBER).toString();
    		String idcarrier = row.getProperty(KEY_IDCARRIER).toString();
    		// Each row is written through updateOrInsertRow, which opens its own writable handle
    		// rather than using db.
    		updateOrInsertRow(number, idcarrier);
    	}
        
    	db.execSQL(DB_TABLE_RESET_NETWORK_MARKS);
	}

	/**
	 * Looks up one prefix on the service and caches it; a number shorter than four characters
	 * returns WRONG without any network call.
	 */
	private String update(String number) throws IOException, XmlPullParserException {
		String idcarrier = null;
		String numberfinal = null;
		
		if(number != null && number.length() >= 4) {
			numberfinal = number.substring(0, 4);
			HttpTransportSE httpt = new HttpTransportSE(LOCATION);
			httpt.debug = false;
	
			SoapObject request = new SoapObject(NAMESPACE, "find"); //busca
	
			// The first four characters must be digits; parseInt throws NumberFormatException
			// otherwise, which the lookup thread handles as a failed lookup.
			request.addProperty("v1", Integer.parseInt(numberfinal));
	
			SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
	    	envelope.dotNet = true;
	
	        envelope.setOutputSoapObject(request);
	        
	        httpt.call("", envelope);
	        
	        // The response's string form is stored as the carrier code unchanged.
	        idcarrier = envelope.getResponse().toString();
	        
	        updateOrInsertRow(numberfinal, idcarrier);
		} else {
			idcarrier = DBHelper.WRONG;
		}
		
		return idcarrier;
	}
	
	private long updateRow(String number, String idcarrier) {
		SQLiteDatabase db = getWritableDatabase();
        ContentValues updateValues = new ContentValues();    
        updateValues.put(KEY_NUMBER, number);
        updateValues.put(KEY_IDCARRIER, idcarrier);
        // Changes only existing rows for the prefix and never inserts; the return value is the
        // number of rows changed, 0 when the prefix is absent.
        return db.update(DB_TABLE_NAME, updateValues, KEY_NUMBER + "=?", new String[] { number });
	}
	
	private long updateOrInsertRow(String number, String idcarrier) {
		SQLiteDatabase db = getWritableDatabase();
        ContentValues updateValues = new ContentValues();    
        updateValues.put(KEY_NUMBER, number);
        updateValues.put(KEY_IDCARRIER, idcarrier);
        // An existing prefix is overwritten in place; only when no row matched (updated == 0) does
        // replace insert one, and the result becomes the new row id.
        long updated = db.update(DB_TABLE_NAME, updateValues, KEY_NUMBER + "=?", new String[] { number });
        
        if(updated == 0) {
        	updated = db.replace(DB_TABLE_NAME, null, updateValues);
        }

		return updated;
	}
			
	private String getIdCarrier(String number) throws SQLException 
    {     
        SQLiteDatabase db = getReadableDatabase();
        
        Cursor c = db.query(true, DB_TABLE_NAME, 
        					new String[] { 
        						KEY_IDCARRIER, 
        					}, 
        					KEY_NUMBER + "=?",
        					new String[] { number }, 
        					null, 
        					null, 
                             null, 
                            null);
        
        String idcarrier;
        // With no matching row, NILDB is returned so that find can tell "never cached" apart from
        // a stored code.
        if ((c.moveToFirst()) && !c.isAfterLast()) {
        	idcarrier = c.getString(0);
        	c.close();
        } else {
        	if(c != null)
        		c.close();
        	idcarrier = DBHelper.NILDB;
        }         
        
        return idcarrier;
    }
	
	/**
	 * Returns immediately, without waiting on the network. Example: "91234567" gives prefix
	 * "9123"; if it is uncached, a LOADING row is written, a thread is started and "-2" is
	 * returned, and the Handler later gets 0 or -1.
	 */
	public String find(String number) {
		
		String idcarrier = null;
		if (number != null && number.length() >= 4) {
			final String numberfinal = number.substring(0,4);
			idcarrier = getIdCarrier(numberfinal);
			
			if(idcarrier.equalsIgnoreCase(DBHelper.NILDB) || idcarrier.equalsIgnoreCase(DBHelper.WRONG)) {
				//no existe o estaba mal, obtenemos en background
				
				//creando un thread para obtenerlo por web
				
				if(this.nthreads > DBHelper.MAX_THREADS) {			
					idcarrier = DBHelper.NERROR;
				} else {
					idcarrier = DBHelper.LOADING;
					// The LOADING row makes repeat calls return LOADING instead of starting a
					// second thread for the same prefix.
					updateOrInsertRow(numberfinal, idcarrier);
					
					Thread th = new Thread() {
						@Override
						public void run() {
							try {
								update(numberfinal);
								// This resets LOADING marks on every row, including prefixes other
								// threads are still fetching, so those become WRONG until their
								// own thread stores a result.
								getWritableDatabase().execSQL(DBHelper.DB_TABLE_RESET_NETWORK_MARKS); //reseteamos las marcas de red
								handler.sendEmptyMessage(0);
							} catch(IOException e) {
								handler.sendEmptyMessage(-1);
								// On failure the prefix is marked WRONG, so the next find for it
								// tries the service again.
								updateRow(numberfinal, DBHelper.WRONG);
							} catch(XmlPullParserException | NumberFormatException e) {
								handler.sendEmptyMessage(-1);
								updateRow(numberfinal, DBHelper.WRONG);
							}
							DBHelper.this.nthreads--;
						} 
					};
					// Counted before the start, so calls in quick succession see every thread.
					this.nthreads++;
					th.start();
				}
			}
		} else {
			idcarrier = DBHelper.WRONG;
		}
		
		return idcarrier;
	}

}
