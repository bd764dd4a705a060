/*
 * Declares the Feign client for the registered service "f3eurekaprotocol": the message is sent as
 * the "msg" request parameter of a POST, and failures are routed to Fegin809ClientRemoteHystrix.
 */
package com.zw.eureka809.fegin;

import org.springframework.cloud.netflix.feign.FeignClient;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@FeignClient(name = "f3eurekaprotocol",fallback = Fegin809ClientRemoteHystrix.class)
public interface Fegin809Client {

    /**
     * The JSON text travels in the "msg" parameter, not in the body, even though the declared
     * content type is XML.
     */
    @RequestMapping(value = "/sendF3/message", method = RequestMethod.POST, consumes = {"text/xml;charset=UTF-8"})
    public String sendMessage(@RequestParam("msg") String msg);

}
