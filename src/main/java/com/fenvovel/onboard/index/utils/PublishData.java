/*
 * Publishes data files for one data layer through a DataPublisher client that is bound to a single
 * server. The constructor reads the application ID and secret for the layer from PublishDataConfig
 * and derives the signature once, so both publish methods reuse the same credentials. The list
 * variant builds one SpaceData from a state/city space code and a start/end date range, and throws
 * if the server does not answer 200. The array variant sends prebuilt SpaceData objects and leaves
 * the status check to the caller.
 */
package com.fenvovel.onboard.index.utils;

import com.fenvovel.datapublisher.DataPublisher;
import com.fenvovel.datapublisher.datatype.DataFile;
import com.fenvovel.datapublisher.datatype.DataLayer;
import com.fenvovel.datapublisher.datatype.ServiceStatus;
import com.fenvovel.datapublisher.datatype.SpaceData;
import com.fenvovel.datapublisher.utility.ApplicationSignatureGenerator;
import com.fenvovel.onboard.commons.utils.PublishDataConfig;
import com.fenvovel.spaceid.SpaceIdCreator;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

public class PublishData
{
    // publisher
    private DataPublisher publisher;
    
    // application signature
    private String applicationSignature;
    
    private String applicationID;
    
    // application secret
    private String applicationSecret;
    
    DataLayer dataLayer;
    
    public PublishData(DataLayer dataLayer)
    {
        // Takes the server name from the shared config, so both constructors end up in the same
        // setup.
        this(dataLayer, PublishDataConfig.getInstance().getDenaliServer());
    }
    
    public PublishData(DataLayer dataLayer, String serverName)
    {
        // The credentials are looked up per data layer, so instances for different layers can sign
        // with different applications.
        applicationID = PublishDataConfig.getInstance().getApplicationId(dataLayer);
        applicationSecret = PublishDataConfig.getInstance().getApplicationSecret(dataLayer);
        
        // generate application signature
        try
        {
            // The signature is computed once here and sent with every later publish call from this
            // instance. Any failure is rethrown unchecked, so no instance can exist with an unset
            // signature.
            applicationSignature = ApplicationSignatureGenerator.generate(applicationID, applicationSecret);
        } catch (Exception e)
        {
            throw new RuntimeException("Could not generate application signature", e);
        }
        this.dataLayer = dataLayer;
        publisher = new DataPublisher(serverName);
        
    }
    
    public void publish(List<DataFile> ddList, String startDate, String endDate, String country, String state,
            String city) throws ParseException
    {
        String spaceId = SpaceIdCreator.getInstance().getSpaceCode(state, city);
        long effectTime = 0L;
        long expireTime = 0L;
        // Each date is parsed as midnight in the JVM default time zone and turned into epoch
        // milliseconds. A string that does not start with a yyyy-MM-dd value raises
        // ParseException. The parse is lenient by default, so an out-of-range month or day rolls
        // over into the next period instead of failing.
        long effectiveTimeSelected = new SimpleDateFormat("yyyy-MM-dd").parse(startDate).getTime();
        long expireTimeSelected = new SimpleDateFormat("yyyy-MM-dd").parse(endDate).getTime();
        // The list becomes the array form that SpaceData takes. An empty list yields an empty
        // array, not null.
        SpaceData spaceData = new SpaceData(dataLayer, spaceId, effectiveTimeSelected, expireTimeSelected,
                ddList.toArray(new DataFile[ddList.size()]), -1, country);
        ServiceStatus serviceStatus = publisher.publish(applicationID,
                applicationSignature, spaceData, true);
        // Any status other than 200 is turned into an exception that carries the code, so callers
        // of this variant never see a failed upload returned quietly.
        if (serviceStatus.getStatusCode() != 200)
            throw new RuntimeException("Upload failed Server response is:" + serviceStatus.getStatusCode());
        
    }
    
    /**
     * Unlike the list variant, this one never throws on a bad status. The caller must compare the
     * returned code itself.
     */
    public long publish(SpaceData[] spaceDatas) throws ParseException
    {
        ServiceStatus serviceStatus = publisher.publish(applicationID,
                applicationSignature, spaceDatas, true);
        return serviceStatus.getStatusCode();
    }
}
