package com.selrenix.valocloud.download;

import com.selrenix.valocloud.database.requests.DataBaseSpiceService;

/**
 * RoboSpice service that runs the offline-copy jobs queued by AsyncJobService, in a queue of its own.
 * Like the database service it caches nothing and never waits for a connection: removing or copying
 * an offline file needs none, and the download reports its own connection errors.
 */
public class AsyncJobSpiceService extends DataBaseSpiceService {
}
