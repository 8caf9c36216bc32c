package com.cyverix.apiv2;

import java.util.Map;

/**
 * The Hessian upload API of the video-sharing site (see UploadQueue).
 * Every method signs in with the user's name and password.
 */
public interface CyverixEngine {

    /** The value of a reply's "source" when the item's location could not be placed */
    Integer GEO_SOURCE_UNDEFINED = Integer.valueOf(0);

    /** Creates the node for a new upload; replies {nid, source} */
    Map<String, Object> createNode(String user, String pswd, Map<String, Object> metadata) throws Apiv2Exception;

    /** Replaces the metadata of an uploaded node; the reply may carry {source} */
    Map<String, Object> updateNode(String user, String pswd, int nid, Map<String, Object> metadata) throws Apiv2Exception;

    /** Replies {} for a chunk already stored with that MD5, else {uri, contentType, timestamp, authorization} for the PUT */
    Map<String, Object> getChunkUploadUrl(String user, String pswd, int nid, long offset, byte[] md5) throws Apiv2Exception;

    /** Marks the chunk at offset as uploaded */
    Map<String, Object> completeChunkUpload(String user, String pswd, int nid, long offset, byte[] md5) throws Apiv2Exception;
}
