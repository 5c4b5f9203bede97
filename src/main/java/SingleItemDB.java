import javax.microedition.rms.RecordStore;

/**
 * Keeps one item a name, each in the MIDP record store of that name, so it lasts across runs.
 */
public class SingleItemDB
{
    /** Returns the bytes stored under the name, or null when nothing is stored
    */
    public static byte[] load( String name )
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore( name, false );

            try
            {
                // save() recreates the store each time, so its one record has the id 1.
                return rs.getRecord( 1 );
            }
            finally
            {
                rs.closeRecordStore();
            }
        }
        catch( Exception e )
        {
        }

        return null;
    }

    /** Stores the bytes under the name, replacing what was there
    */
    public static boolean save( String name, byte[] data )
    {
        delete( name );

        try
        {
            RecordStore rs = RecordStore.openRecordStore( name, true );

            try
            {
                rs.addRecord( data, 0, data.length );
            }
            finally
            {
                rs.closeRecordStore();
            }

            return true;
        }
        catch( Exception e )
        {
        }

        return false;
    }

    public static void delete( String name )
    {
        try
        {
            RecordStore.deleteRecordStore( name );
        }
        catch( Exception e )
        {
        }
    }
}
