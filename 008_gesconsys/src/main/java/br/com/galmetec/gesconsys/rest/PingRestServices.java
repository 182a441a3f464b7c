/*
 * Answers GET requests on /api/ping with a JSON object holding one field, serverTime, the current
 * UTC time as text. A serialization failure is logged and turned into a 400 response.
 */
package br.com.galmetec.gesconsys.rest;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@Tag(description="REST Services para Infra - Ping", name="infra-ping")
@RequestMapping(value="/api/ping")
public class PingRestServices {

    // Criar logger da classe
    private static Logger logger = LoggerFactory.getLogger(
        PingRestServices.class);
     
     
    /**
     * The produces value limits this handler to requests that accept application/json and sets
     * that content type on the reply.
     */
    @GetMapping(produces="application/json")
    @Operation(summary="Retorna status do Ping, com a data/hora do servidor em execução")
    
    public ResponseEntity<String> echo()
    {
        logger.debug("Executando API echo...");
        
        try {
           ObjectMapper mapper = new ObjectMapper();
            // A new mapper and map are built on every call, so requests share no state.
            HashMap<String,Object> serverMap = new HashMap<String,Object>();
            // The 'Z' is fixed text in the pattern. The clock is read in UTC to match it,
            // with milliseconds always as three digits.
            DateTimeFormatter dateFmt = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            // A call at 14:05:09.007 UTC gives a value whose time part reads 14:05:09.007Z.
            serverMap.put("serverTime", dateFmt.format(LocalDateTime.now(ZoneOffset.UTC)));
            // Jackson renders the one-entry map as {"serverTime":"..."}.
            String jsonData = mapper.writeValueAsString( serverMap);
            
              
            return new ResponseEntity<String>(jsonData,HttpStatus.OK );

            } catch (JacksonException jspExc) {
                logger.error("jspExc: {}", jspExc.getMessage());
                // Jackson's message becomes the reason text of the 400 status.
                throw new ResponseStatusException(HttpStatus.BAD_REQUEST,jspExc.getMessage());
            }
        }
    
}
