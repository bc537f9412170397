// Stand-in for the Baidu map SDK's SearchResult (com.baidu.mapapi.search.core): the error state of a search reply.
package com.baidu.mapapi.search.core;

public class SearchResult {
    /**
     * Only NO_ERROR here, unlike Baidu's enum, which also has failure codes.
     */
    public enum ERRORNO { NO_ERROR }

    public ERRORNO error = ERRORNO.NO_ERROR;
}
