import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ArenaStorage {
	
    private static RecordStore store;
    
    /** salva il punteggio (char array del nome e livello raggiunto) nel record dato*/
	public static final void saveEntry(int entry, char[] name, int score){
        // Stored as "name+score"; a name containing "+" would break parsing in loadEntry, which
        // splits at the first "+".
        String val = String.valueOf(name) + "+"
                + String.valueOf(score);

        try
        {
            store = RecordStore.openRecordStore("quadsarena", true);
            byte[] bt = ArenaStorage.encode(val, false);
            // Record IDs start at 1, so entry n is stored in record n+1; the record must already
            // exist, because setRecord does not create it.
            store.setRecord(entry + 1, bt, 0, bt.length);
        }
        catch (Exception e1)
        {
            e1.printStackTrace();
            ArenaStorage.closeStore();
        }
        finally
        {
        	// The store is closed in finally on every path, so a call after a failure only repeats
        	// a null check.
        	ArenaStorage.closeStore();
        }
	}

    /** legge dallo store e restituisce il miglior punteggio (record level) */
	public static final int readLevel(){
		int level = 0;
		// Entry 10 holds the best level reached; it is set to "rrrr+1" when the store is first
		// created.
		char[][] data = loadEntry(10);
		level=Integer.parseInt(String.valueOf(data[1]));
		return level;
	}

    /** carica i dati dal record corrente (char array[][] contenente entrambi i dati) il primo elemnto è il nome, il secondo è il livello*/
	public static final char[][] loadEntry(int entry){
		String text=null;
		char[][] data = new char[2][];
		
		try
		{
        	store = RecordStore.openRecordStore("quadsarena", true);
        	if(store.getNumRecords() == 0) {
        		// An empty store is filled with default records before reading; initStore closes
        		// the store, so it is opened again.
        		initStore();
        		store=RecordStore.openRecordStore("quadsarena", true);
        	}
        	byte raw[] = store.getRecord(entry+1);
            ByteArrayInputStream bais = new ByteArrayInputStream(raw);
            DataInputStream input = new DataInputStream(bais);
            // Closing a stream over a byte array does not discard its bytes, so readUTF still
            // reads the data.
            input.close();
            text = input.readUTF();
		}
		catch (Exception e1)
		{
			e1.printStackTrace();
			ArenaStorage.closeStore();
		}
        finally
        {
        	ArenaStorage.closeStore();
        }
        // If the read failed, text is still null and this line throws NullPointerException to the
        // caller.
        int plus=text.indexOf("+");
        data[0] = text.substring(0, plus).toCharArray();
        data[1] = text.substring(plus + 1, text.length()).toCharArray();
        
        return data;
	}
	
    /** chiude e resetta il record store */
	private static final void closeStore()
    {
        if (store != null){
            try
            {
                store.closeRecordStore();
            }catch (RecordStoreException er){}
            store = null;
        }
    }
    
    /** codifica una stringa (o il valore predefinito) in byte e la restituisce */
    private static final byte[] encode(String s, boolean defaultVal){
        byte abyte[] = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bos);
        try{
        	// writeUTF stores a two-byte length prefix followed by the text; loadEntry reads it
        	// back with readUTF.
        	dos.writeUTF(defaultVal?"Arena+500":s);
        	dos.close();
        }
        catch (Exception exception){
        	exception.printStackTrace();
        }
        abyte = bos.toByteArray();
        
        return abyte;
    }

    /** inizializza il RMS aperto con 11 record contenenti il dato predefinito "Arena+500"
     * e poi imposta il record 10 a "rrrr+1"
     */
    private static final void initStore(){
        try{
            // Creates records 1 to 11, matching entries 0 to 10.
            for (int i = 1; i <= 11; i++)
            {
            	byte bt[] = ArenaStorage.encode(null, true); // valore predefinito
            	store.addRecord(bt, 0, bt.length);
            }
            closeStore();
            
            saveEntry(10, ("rrrr".toCharArray()), 1);
        }catch (Exception ex)
        {
         System.out.println("init error: "+ex.toString());
        closeStore();
        }
    }
}
