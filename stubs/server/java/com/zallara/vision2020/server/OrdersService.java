package com.zallara.vision2020.server;

/**
 * The stand-in web service's calls for one area of the app (see StandInServer).
 */
class OrdersService {

    static void register(StandInServer server) {
    }
}
