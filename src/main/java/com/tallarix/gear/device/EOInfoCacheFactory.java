package com.tallarix.gear.device;

import com.tallarix.common.connection.util.StringParseUtils;
import com.tallarix.common.connection.util.cache.ConnectionInfo;
import com.tallarix.common.connection.util.cache.HttpInfoCache;
import com.tallarix.common.connection.util.cache.ICacheableInfo;
import com.tallarix.common.connection.util.cache.ICacheableInfoFactory;
import com.tallarix.gear.ogp.OgpInputStream;
import com.tallarix.gear.param.OIDUtils;
import com.tallarix.gear.param.ObjectID;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * This factory class is responsible for providing and caching information 
 *  used for the external objects.  This allows image info to be cached. 
 * 
 */
public class EOInfoCacheFactory implements ICacheableInfoFactory
{
    /** The associated external object fetcher */
    private IExternalObjectFetcher fetch;
    
    /** The factory used for non-eo objects */
    private ICacheableInfoFactory defaultFactory = null;

    /** Default Ctor */
    public EOInfoCacheFactory()
    {
        
    }

    /**
     * Ctor taking the external object fetcher and another factory for non-eo data
     * @param fetch the external object fetcher
     * @param defaultFetcher the factory for non-eo data
     */
    public EOInfoCacheFactory(IExternalObjectFetcher fetch, ICacheableInfoFactory defaultFetcher)
    {
        this();
        this.defaultFactory = defaultFetcher;
        this.fetch = fetch;
    }
    
    /**
     * Set the external object fetcher
     * @param fetch the fetcher
     */
    public void setFetcher(IExternalObjectFetcher fetch)
    {
        this.fetch = fetch;
    }
    
    /**
     * Get the external object fetcher
     * @return the fetcher
     */
    public IExternalObjectFetcher getFetcher()
    {
        return fetch;
    }

    /* (non-Javadoc)
     * @see com.tallarix.common.connection.util.cache.ICacheableInfoFactory#getCacheableInfo(java.lang.String)
     */
    
    public ICacheableInfo getCacheableInfo(String urlStr) throws MalformedURLException
    {
        if (urlStr != null && urlStr.startsWith("eo://"))
        {
            ObjectID eoID = OIDUtils.getFrom(urlStr.substring(5));
            return new EOInfo(eoID);
        }
        // getDefaultFactory creates an HttpInfoCache on first use, so a delegate exists after this
        // call unless one was set to null in between.
        ICacheableInfoFactory defaultFactory = getDefaultFactory();
        if (defaultFactory != null)
        {
            return defaultFactory.getCacheableInfo(urlStr);
        }
        return HttpInfoCache.getDefault().getCacheableInfo(urlStr);
    }
    
    /**
     * Get the connection information based on the object oid.
     * @param eoID the oid of the ID
     * @return the connection information to the object, or null if the object doesn't exist or is invalid
     * @throws IOException if there was a connection problem
     */
    protected ConnectionInfo getConnectionInfo(ObjectID eoID) throws IOException
    {
        // A missing id or a missing fetcher gives null rather than an exception, so callers treat
        // both as an absent object.
        if (eoID == null)
        {
            return null;
        }
        IExternalObjectFetcher fetch = this.getFetcher();
        if (fetch == null)
        {
            return null;
        }
        try
        {
            // Missing or invalidated objects give no connection info.
            ExternalObject eo = fetch.getExternalObject(eoID, true);
            if (eo == null || !eo.isValid())
            {
                return null;
            }
            
            // For this object type the content begins with one encoding byte that decides how the
            // rest of the stream is read.
            if (eo.getObjectType() == ExternalObject.ENCODING_EMBEDDED_GZIP)
            {
                OgpInputStream is = new OgpInputStream(eo.getInputStream());
                InputStream contentInputStream = null;
                if (is != null)
                {
                    int encoding = is.readUnsignedByte();
                    String urlStr;
                    switch(encoding)
                    {
                        case ExternalObject.ENCODING_NULL:
                            return null;
                            
                        case ExternalObject.ENCODING_EMBEDDED:
                            contentInputStream = is;
                            break;
                            
                        case ExternalObject.ENCODING_EMBEDDED_GZIP:
                            contentInputStream = new GZIPInputStream(is);
                            break;
                        
                        case ExternalObject.ENCODING_EMBEDDED_DEFLATE:
                            contentInputStream = new InflaterInputStream(is);
                            break;
                            
                        // The URL is read only for the message. MalformedURLException is an
                        // IOException, so EOInfo.attemptConnection may fall back to its cached value.
                        case ExternalObject.ENCODING_URL:
                            urlStr = is.readString();
                            throw new MalformedURLException("Unable to use embedded URLs (" 
                                           + urlStr + ")");
                            
                        // A reference to another external object by int id is resolved
                        // recursively, and that object's connection info is returned.
                        case ExternalObject.ENCODING_EXTERNAL_OBJECT:
                            return getConnectionInfo(OIDUtils.getFrom(is.readUnsignedShort()));

                        // The same as above, with the referenced id given as a string.
                        case ExternalObject.ENCODING_EXTERNAL_OBJECT_STR:
                            return getConnectionInfo(OIDUtils.getFrom(is.readString()));
                    }
                    // An unrecognized encoding byte leaves the stream null, and the result is
                    // null.
                    if (contentInputStream != null)
                    {
                        // TODO - if type = ENCODING_EMBEDDED, perhaps we should just convert this to an embedded type. 
                        //  Since the stream cannot be reused, what are the uses???
                        EOConnectionInfo info = new EOConnectionInfo(eo);
                        // The info wraps a single-use stream and is stamped as modified now with a
                        // fixed "none" tag, so every call looks like fresh content to the cache.
                        info.seteTag("none");
                        info.setLastModified(System.currentTimeMillis());
                        info.setModified(true);
                        info.setInputStream(contentInputStream);
                        return info;
                    }
                }
                return null;
            }
            else if(eo.getObjectType() == ExternalObject.ENCODING_EMBEDDED)
            {
                DataInputStream is = new DataInputStream(eo.getInputStream());
                
                // Embedded content begins with a signed 16-bit header length, and the header is
                // skipped so the stream starts at the payload. Example: a length of 4 skips 4
                // bytes after the 2 length bytes, so the payload starts at byte 6.
                int headerLength = is.readShort();
                is.skip(headerLength);  
                
                EOConnectionInfo info = new EOConnectionInfo(eo);
                info.seteTag("none");
                info.setLastModified(System.currentTimeMillis());
                info.setModified(true);
                info.setInputStream(is);
                return info;
            }
            else if(eo.getObjectType() == 5)
            {
                // simple embedded binary, no header
                DataInputStream is = new DataInputStream(eo.getInputStream());
                // Type 5 objects are passed through whole, with no header to skip.
                EOConnectionInfo info = new EOConnectionInfo(eo);
                info.seteTag("none");
                info.setLastModified(System.currentTimeMillis());
                info.setModified(true);
                info.setInputStream(is);
                return info;
            }
        }
        catch (ExternalObjectException e)
        {
            // unavailable object, no connection info
        }
        // This is reached for ExternalObjectException and for any other object type. Other
        // IOExceptions propagate to the caller.
        return null;
    }

    /**
     * Provide extended connection info for the external object.
     *  This class tracks the actual external object associated to 
     *  the connection.  This allows us to know when the object has
     *  changed.
     * 
     *
     */
    public class EOConnectionInfo extends ConnectionInfo
    {
        private static final long serialVersionUID = 5634998174343697749L;

        /** The associated external object */
        private ExternalObject eo;
        
        /** The last time this object was validated */
        private long lastValidationTime = 0;
        
        /** Default ctor */
        public EOConnectionInfo()
        {
            super();
        }
        
        /**
         * eo must not be null, because setExternalObject reads its validation time.
         */
        public EOConnectionInfo(ExternalObject eo)
        {
            this();
            setExternalObject(eo);
        }
        
        /**
         * Get the associated external object
         * @return the external object
         */
        public ExternalObject getExternalObject()
        {
            return eo;
        }
        
        /**
         * Set the external object
         * @param eo the obect
         */
        public void setExternalObject(ExternalObject eo)
        {
            // Keeping the validation time lets isValid detect a later setBytes, which stamps a new
            // time.
            lastValidationTime = eo.getValidationTime();
            this.eo = eo;
        }
        
        /**
         * This method checks that the external object, on which this object relies,
         *  is valid and has not been revalidated since it was set
         */
        public boolean isValid()
        {
            // The info is valid only while the object is valid and unchanged since it was set. A
            // different validation time means the stream no longer matches the object's data.
            boolean valid = eo != null && eo.isValid() 
                                       && lastValidationTime == eo.getValidationTime();               
            return valid;
        }
        
    }
    
    /**
     * This info class tracks information to find and access
     *  eo information
     *
     * 
     */
    protected class EOInfo implements ICacheableInfo, Serializable 
    {
        private static final long serialVersionUID = 5798315438000387091L;

        /** The associated eo id */
        private ObjectID objectID;
        
        /** The old (int) type object id */
        private int eoID;
        
        /** The cached value */
        private ConnectionInfo cached;
        
        /** The flag to indicate this value is forced */
        private transient boolean forceCache = false; 
        
        /** The flag indicating this is sticky */
        private transient boolean isSticky = false;
        
        /**
         * Default ctor taking the id
         * @param eoID the id
         */
        public EOInfo(ObjectID eoID)
        {
            objectID = eoID;
        }
        
        /* (non-Javadoc)
         * @see com.tallarix.common.connection.util.cache.ICacheableInfo#attemptConnection()
         */
        
        public ConnectionInfo attemptConnection() throws IOException
        {
            return this.attemptConnection(true);
        }

        /* (non-Javadoc)
         * @see com.tallarix.common.connection.util.cache.ICacheableInfo#attemptConnection(boolean)
         */
        
        public ConnectionInfo attemptConnection(boolean useCacheIfConnectFails) throws IOException 
        {
            try
            {
                // Falls back to the int id when no ObjectID is held.
                if (objectID == null)
                {
                    objectID = OIDUtils.getFrom(this.eoID);
                }
                // A completed lookup replaces the cache even when it returns null, so an object
                // that has vanished clears it.
                ConnectionInfo info = getConnectionInfo(objectID);
                cached = info;
            }
            catch (IOException e)
            {
                // pass thru, return cache.
                if(useCacheIfConnectFails)
                {
                    // On an IOException the previous cached value is returned when
                    // useCacheIfConnectFails is set.
                    return cached;
                }
                throw e;
            }
            return cached;
        }
        
        /* (non-Javadoc)
         * @see com.tallarix.common.connection.util.cache.ICacheableInfo#clearCache()
         */
        
        public void clearCache() 
        {
            cached = null;
        }

        /* (non-Javadoc)
         * @see com.tallarix.common.connection.util.cache.ICacheableInfo#isForceCache()
         */
        
        public boolean isForceCache()
        {
            return forceCache;
        }

        /* (non-Javadoc)
         * @see com.tallarix.common.connection.util.cache.ICacheableInfo#setForceCache(boolean)
         */
        
        public void setForceCache(boolean forceCache)
        {
            this.forceCache = forceCache;
        }

        /* (non-Javadoc)
         * @see com.tallarix.common.connection.util.cache.ICacheableInfo#isSticky()
         */
        
        public boolean isSticky()
        {
            return isSticky;
        }

        /* (non-Javadoc)
         * @see com.tallarix.common.connection.util.cache.ICacheableInfo#setSticky(boolean)
         */
        
        public void setSticky(boolean isSticky)
        {
            this.isSticky = isSticky;
        }

        /**
         * Get the last cached value
         * @return the cached value
         */
        public ConnectionInfo getCachedValue()
        {
            return cached;
        }
        
    }
    
    /** Get the default factory, creating an HTTP cache if none is set
     * @return the cache for non-eo objects
     */
    public ICacheableInfoFactory getDefaultFactory()
    {
        // The HttpInfoCache is created lazily under this object's lock, so concurrent first calls
        // share one instance.
        synchronized(this)
        {
            if (defaultFactory == null)
            {
                defaultFactory = new HttpInfoCache(true);
            }
        }
        return defaultFactory;
    }

    /**
     * Set the default factory
     * @param defaultCache the cache to set
     */
    public void setDefaultFactory(ICacheableInfoFactory defaultCache)
    {
        this.defaultFactory = defaultCache;
    }

    /**
     * Check if this cache contains the given url
     * @see com.tallarix.common.connection.util.cache.ICacheableInfoFactory#contains(java.lang.String)
     */
    
    public boolean contains(String urlStr)
    {
        if (urlStr != null && urlStr.startsWith("eo://"))
        {
            // Only int ids are recognized here, while getCacheableInfo accepts any id text through
            // OIDUtils.
            int eoID = StringParseUtils.parseInt(urlStr.substring(5));
            IExternalObjectFetcher fetch = this.getFetcher();            
            // Without a fetcher nothing can be cached, so the answer is false.
            if (fetch == null)
            {
                return false;
            }
            return fetch.containsInCache(eoID);
        }
        ICacheableInfoFactory defaultFactory = getDefaultFactory();
        if (defaultFactory != null)
        {
            return defaultFactory.contains(urlStr);
        }
        return HttpInfoCache.getDefault().contains(urlStr);
    }

    /* (non-Javadoc)
     * @see com.tallarix.common.connection.util.cache.ICacheableInfoFactory#isEmpty()
     */
    
    public boolean isEmpty()
    {
        // This reads the fields directly rather than through getters, so checking emptiness never
        // creates the default factory. A missing fetcher or factory counts as empty.
        if ( (fetch == null || fetch.isCacheEmpty()) 
            && (defaultFactory == null || defaultFactory.isEmpty()) )
        {
            return true;
        }
        return false;
    }
        
}
