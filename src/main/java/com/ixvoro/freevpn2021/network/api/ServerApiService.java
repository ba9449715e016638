/*
 * Declares one GET of the relative path servers; Gson maps the JSON array it returns to a list of
 * ServerGroup.
 */
package com.ixvoro.freevpn2021.network.api;

import com.ixvoro.freevpn2021.network.model.ServerGroup;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The server API.
 */
public interface ServerApiService {

    @GET("servers")
    Call<List<ServerGroup>> getServerGroups();
}
