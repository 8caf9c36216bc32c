/*
 * Loads and saves a camera settings file named FW_RTC.txt in a given folder. Each line has the
 * form "key: value", and only the ten keys listed in the constructor are kept. Entries are held in
 * map insertion order, which follows the file, and save writes them back in that order. The zone
 * and clock entries are written only after setTime has been called in this session.
 */
package com.cyverix.app.model;

import com.cyverix.util.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.RandomAccessFile;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("serial")
public class CameraConfiguration extends LinkedHashMap<String,String> {
    /*
IMPORTANT!  Fields are loaded from and written to the camera
configuration file in the order they were initially loaded from the
file.  If additional fields are added, they must be placed in the order
as they appear in the file.
 */
    private static final String kHiId="SW HI";
    private static final String kLoId="SW LO";
    private static final String kBitrateId="BR";
    private static final String kExposureId="EV";
    private static final String kSharpnessId="SHRP";
    private static final String kMeteringId="AE";
    private static final String kContrastId="CTST";
    private static final String kMicId="MIC";
    private static final String kTimeZoneId="Zone";
    private static final String kTimeId="RTC";

    /**
     * Keys accepted when reading. This list does not set the write order; map insertion order
     * does.
     */
    private List<String> _fields=new ArrayList<String>();

    private static final String _zoneFormat="Z";
    private static final String _timeFormat="yyyy/MM/dd HH:mm:ss";
    private static final String _configFileName="FW_RTC.txt";

    private File _configuration;

    /**
     * Reads the file at once. A missing or unreadable file throws from here.
     */
    public CameraConfiguration(File root)throws Exception{
        _fields.add(kHiId);
        _fields.add(kLoId);
        _fields.add(kBitrateId);
        _fields.add(kExposureId);
        _fields.add(kSharpnessId);
        _fields.add(kMeteringId);
        _fields.add(kContrastId);
        _fields.add(kMicId);
        _fields.add(kTimeZoneId);
        _fields.add(kTimeId);
        _configuration=new File(root,_configFileName);
        readConfigFile();
    }

    public String getHiSetting(){return get(kHiId);}
    public void setHiSetting(String v){put(kHiId,v);}
    public String getLoSetting(){return get(kLoId);}
    public void setLoSetting(String v){put(kLoId,v);}
    public String getBitrate(){return get(kBitrateId);}
    public void setBitrate(String v){put(kBitrateId,v);}
    public String getExposure(){return get(kExposureId);}
    public void setExposure(String v){put(kExposureId,v);}
    public String getSharpness(){return get(kSharpnessId);}
    public void setSharpness(String v){put(kSharpnessId,v);}
    public String getMetering(){return get(kMeteringId);}
    public void setMetering(String v){put(kMeteringId,v);}
    public String getContrast(){return get(kContrastId);}
    public void setContrast(String v){put(kContrastId,v);}
    public String getMicSetting(){return get(kMicId);}
    public void setMicSetting(String v){put(kMicId,v);}

    /**
     * Returns null if the stored text does not match the yyyy/MM/dd HH:mm:ss pattern.
     */
    public Date getTime(){
        String st=get(kTimeId);
        SimpleDateFormat f=new SimpleDateFormat(_timeFormat);
        try {
            return f.parse(st);
        } catch (ParseException e) {
            Debug.printStackTrace("error parsing time",e);
        }
        return null;
    }
    public void setTime(Calendar c){
        // The "Z" pattern writes the zone as an RFC 822 offset such as -0800. Both entries come
        // from the same Calendar instant.
        put(kTimeZoneId,new SimpleDateFormat (_zoneFormat).format(c.getTime()));
        put(kTimeId,new SimpleDateFormat (_timeFormat).format(c.getTime()));
        _shouldSaveTime=true;
    }

    /**
     * Stays false after loading, so save leaves out the zone and time lines unless setTime was
     * called.
     */
    private boolean _shouldSaveTime=false;

    public void save() throws Exception{
        if (_configuration == null) {
            throw new Exception("Configuration file is not set");
        }

        if(!_configuration.canWrite()) {
            throw new Exception("Configuration file can't be written to");
        }

        // The file is rewritten in place from the start instead of being recreated.
        RandomAccessFile fOut=new RandomAccessFile(_configuration, "rw");
        try {
            fOut.seek(0);
            // Counts the bytes written so the file can be cut to that length at the end.
            long pos = 0;
            // Uses the platform line separator, so the file gets CRLF on Windows and LF elsewhere.
            byte[] crlf=System.getProperty("line.separator").getBytes();
            byte[] equals = ": ".getBytes();
            for (Map.Entry<String,String> field:entrySet()) {
                if(!(kTimeId.equals(field.getKey())||kTimeZoneId.equals(field.getKey())) || _shouldSaveTime) {
                    // Keys whose value is null are not written.
                    if (field.getValue() != null) {
                        Debug.trace("writing camera config: %s, %s", field.getKey(), field.getValue());
                        byte[] b = field.getKey().getBytes();
                        fOut.write(b);
                        pos += b.length;
                        fOut.write(equals);
                        pos += equals.length;
                        b = field.getValue().getBytes();
                        fOut.write(b);
                        pos += b.length;
                        fOut.write(crlf);
                        pos += crlf.length;
                    }
                }
            }
            // A blank line ends the file.
            fOut.write(crlf);
            pos+=crlf.length;
            // Cuts off any leftover bytes from an older, longer version of the file.
            fOut.setLength(pos);
        } finally {
            fOut.close();
        }
    }

    public void delete(){_configuration.delete();}

    private void readConfigFile() throws Exception {

        if (_configuration == null) {
            throw new Exception("Configuration file is not set");
        }

        if(!_configuration.canRead()) {
            throw new Exception("Configuration file can't be read");
        }
        BufferedReader fIn=new BufferedReader(new FileReader(_configuration));
        try {
            int ix;
            // Lines without a colon are skipped. If a key appears twice, the later value wins, but
            // the key keeps the place where it first appeared.
            for(String s=fIn.readLine();s!=null;s=fIn.readLine()){
                ix=s.indexOf(':');
                if(ix>=0){
                    // The key is not trimmed, so "SW HI: 3" matches, but a space before the colon
                    // stops the key from matching. Only the value is trimmed.
                    String key=s.substring(0,ix);
                    if(_fields.contains(key)) {
                        String val=s.substring(ix+1).trim();
                        Debug.trace("reading camera config: %s, %s",key,val);
                        put(key,val);
                    }
                }
            }
        } finally {
            fIn.close();
        }
    }
}
