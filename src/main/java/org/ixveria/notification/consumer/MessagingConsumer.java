/*
 * Consumes JSON step-log messages from a Kafka topic and prints one summary line per step-log
 * notification. startProcess sets the console and app names and starts the shared helper services,
 * exiting with status 127 if they fail, then enters consumeLogs. Each polled record value goes to
 * processData, which parses it with a parser and a JSON field held on the instance, so calls share
 * that state.
 */
package org.ixveria.notification.consumer;

import java.time.Duration;
import java.util.Arrays;
import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.ixveria.share.Helper;

public class MessagingConsumer {
    private static final String TOPIC = "step-log-json";
    private static final String BOOTSTRAP_SERVERS = "127.0.0.1:9092";

    public void startProcess() {
		Helper.consoleName="MessagingConsumer.Service";
		Helper.RUNTIME_APP_NAME="ELTMaestro Notification Service 1.0";
		Helper.stdInfo("Starting services");
		
		if(!Helper.startServices()) {
			Helper.stdErr("Cannot start " + Helper.consoleName);
			System.exit(127);
		}
		
		consumeLogs();
		
		Helper.stdInfo("Stopping services");
		Helper.stopServices();
    }
    
    void consumeLogs() {
        Properties props = new Properties();
        props.setProperty("bootstrap.servers", BOOTSTRAP_SERVERS);
        props.setProperty("group.id", "step-log-json-group");
        props.setProperty("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        props.setProperty("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        // Offsets are committed automatically every second, so a polled record counts as consumed
        // whether or not processData printed anything for it.
        props.setProperty("enable.auto.commit", "true");
        props.setProperty("auto.commit.interval.ms", "1000");
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(props)) {
            consumer.subscribe(Arrays.asList(TOPIC));
            // The loop has no exit condition; it ends only through an exception, and
            // try-with-resources then closes the consumer.
            while (true) {
                ConsumerRecords<String, String> records = consumer.poll(Duration.ofMillis(1000));
                for (ConsumerRecord<String, String> record : records) {
                    processData(record.value());
                }
            }
        }
    }
    
    JSONObject json = null;
    JSONParser parser=new JSONParser();
    
     void processData(String data) {
    	 try {
    		json = (JSONObject) parser.parse(data);
    		json.get("client.id");
    		json.get("notification.type");
    		json.get("notification.id");
    		json.get("notification.topic.id");
    		json.get("job.name");
    		json.get("step.type");
    		json.get("step.name");
    		json.get("step.status");
    		
        	// Only a notification.type of exactly step.log.json prints, as job name, step type,
        	// step name and status joined by ", ". A missing type throws NullPointerException
        	// here, and that, like a parse failure or a non-object document, is dropped silently
        	// by the catch below.
        	if(json.get("notification.type").equals("step.log.json")) {
        		System.out.println(json.get("job.name") + ", " + 
        				json.get("step.type") +", "+ 
        				json.get("step.name") +", "+ 
        				json.get("step.status"));
        	}
    	 }catch(Exception e) {
    		 ;
    	 }
     }
}
