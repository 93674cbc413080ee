/*
 * Holds the health state of a Listener Service cluster: an ID, health, version, error and
 * heartbeat at the top, plus one details record per member instance in a map keyed by MAC address.
 * JAXB and Jackson read and write the class through its no-argument constructors and getter/setter
 * pairs, and Jackson ignores unknown JSON properties on read. The error and heartbeat fields, at
 * both levels, are tagged with the JsonViews.AMQP view, so Jackson leaves them out when it writes
 * with a different active view. generateDocumentationExample fills in a sample object.
 */
package vc.bjn.catalyst.data.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonView;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlRootElement;

import vc.bjn.catalyst.common.marshal.JsonViews;
import vc.bjn.doc.annotations.DocComment;

@XmlRootElement
@JsonIgnoreProperties(ignoreUnknown = true)
@DocComment("Shows live data about the Listener Service, such as health and version number.")
public class ListenerServiceStatus
{
	/**
	 * Per-instance record; it is a static nested class, so it can be built without an outer status
	 * object, as generateDocumentationExample does.
	 */
	public static class ListenerServiceInstanceDetails
	{
		private String    ipAddress;
		private String    hostname;
		private String    version;
		private String    javaVersion;
		/**
		 * The example sets this from System.currentTimeMillis, so it is in milliseconds there.
		 */
		private long      timestamp;
		private String    operatingSystemVersion;
		
		@JsonView (JsonViews.AMQP.class)
		private String error;

		@JsonView (JsonViews.AMQP.class)
		private long   heartbeat = 0L;

		/**
		 * Gives JAXB and Jackson the no-argument constructor they need to build the object before
		 * filling its fields.
		 */
		public ListenerServiceInstanceDetails()
		{
		}
		
		/**
		 * Overwrites every field except error and heartbeat, which keep their values; osVersion
		 * goes into operatingSystemVersion. It returns this, so it can be chained right after new,
		 * as in the example.
		 */
		public ListenerServiceInstanceDetails update(String ipAddress, String hostname, String version, String javaVersion, String osVersion, long timestamp)
		{
			this.ipAddress               = ipAddress;
			this.hostname                = hostname;
			this.javaVersion             = javaVersion;
			this.operatingSystemVersion  = osVersion;
			this.timestamp               = timestamp;
			this.version                 = version;
			return this;
		}

		public String getIpAddress() { return ipAddress; }
		public void setIpAddress(String ipAddress) { this.ipAddress = ipAddress; }

		public String getHostname() { return hostname; }
		public void setHostname(String hostname) { this.hostname = hostname; }

		public long getTimestamp() { return timestamp; }
		public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

		public String getVersion() { return version; }
		public void setVersion(String version) { this.version = version; }

		public String getJavaVersion() { return javaVersion; }
		public void setJavaVersion(String javaVersion) { this.javaVersion = javaVersion; }

		public String getOperatingSystemVersion() { return operatingSystemVersion; }
		public void setOperatingSystemVersion(String operatingSystemVersion) { this.operatingSystemVersion = operatingSystemVersion; }

		public String getError() { return error; }
		public void   setError(String error) { this.error = error; }
		
		public long   getHeartbeat() { return heartbeat; }
		public void   setHeartbeat(long heartbeat) { this.heartbeat = heartbeat; }
		
		@Override
		public String toString()
		{
			return "ListenerServiceInstanceDetails [ipAddress=" + ipAddress + ", hostname=" + hostname + ", version=" + version + ", javaVersion=" + javaVersion + ", timestamp=" + timestamp + ", operatingSystemVersion=" + operatingSystemVersion + ", error=" + error + ", heartbeat=" + heartbeat + "]";
		}
	}
	
	@DocComment("The ID of the Listener Service.")
	private String      listenerServiceId;
	
	@DocComment("Whether the Listener Service is <code>ok</code>, <code>hosed</code>, or <code>unknown</code>.")
	private String      health;
	
	@DocComment("The version and build of the Listener Service that's running, for example, <code>1.9.0 (32)</code>.")
	private String      version;
	
	@JsonView (JsonViews.AMQP.class)
	private String      error;

	@JsonView (JsonViews.AMQP.class)
	private long        heartbeat = 0L;
	
	/**
	 * The map starts empty rather than null, so callers can add entries straight away;
	 * setInstances replaces it with whatever reference is passed, including null.
	 */
	@DocComment(
		"<p>Details about the member instances of the Listener Service HA cluster, which all share the same Listener Service ID. " +
		"The key of this map is the MAC address of the instance (in uppercase dashed hex notation), and the value is an object containing " +
		"the IP address, hostname, Listener Service version, Java runtime version, and operating system version of the instance, " +
		"along with the timestamp of the last successful health check from this instance.</p>" +
		
		"<p>" +
		"Instances will remain in this map for a long time, even if they have been failing all health checks, so you should compare " +
		"this timestamp to the current time if you plan to derive a list of recently healthy Listener Service instances." +
		"</p>" +
		
		"<p>" +
        "If this Listener Service is not clustered, this map will contain only one entry. " +
        "If this map is empty, the Listener Services may have been offline for a long time, or they may be older than 2.27.0." +
		"</p>"
	)
	private Map<String, ListenerServiceInstanceDetails> instances = new HashMap<>();

	/**
	 * Needed by JAXB and Jackson to build the object before they set its properties.
	 */
	public ListenerServiceStatus()
	{
	}

	public String   getListenerServiceId() { return listenerServiceId; }
	public void     setListenerServiceId(String  listenerServiceId) { this.listenerServiceId = listenerServiceId; }

	public String   getHealth() { return health; }
	public void     setHealth(String health) { this.health = health; }

	public String   getVersion() { return version; }
	public void     setVersion(String version) { this.version = version; }

	public String   getError() { return error; }
	public void     setError(String error) { this.error = error; }
	
	public long     getHeartbeat() { return heartbeat; }
	public void     setHeartbeat(long heartbeat) { this.heartbeat = heartbeat; }
	
	/**
	 * Returns the stored map itself, not a copy, so the caller's puts change this status; the
	 * example adds its instances this way.
	 */
	public Map<String, ListenerServiceInstanceDetails> getInstances() { return instances; }
	public void setInstances(Map<String, ListenerServiceInstanceDetails> instances) { this.instances = instances; }

	@Override
	public String toString()
	{
		// Leaves out the instances map; each instance has its own toString.
		return "ListenerServiceStatus [listenerServiceId=" + listenerServiceId + ", health=" + health + ", version=" + version + ", error=" + error + ", heartbeat=" + heartbeat + "]";
	}
	
	/**
	 * Builds a sample status with health "ok", a heartbeat at the current time, and two instances
	 * under neighbouring MAC keys. The first instance's timestamp is 5000 ms older, so if now is
	 * 1,000,000 the two timestamps are 995,000 and 1,000,000. This shows how members' last health
	 * checks can differ.
	 */
	public static ListenerServiceStatus generateDocumentationExample()
	{
		// Read once, so the heartbeat and the second instance's timestamp share exactly the same
		// value.
		long                     now                      = System.currentTimeMillis();
		ListenerServiceStatus    listenerServiceStatus    = new ListenerServiceStatus();
		
		listenerServiceStatus.setListenerServiceId("4fb329c03a8ce62480d87e24");
		listenerServiceStatus.setHealth("ok");
		listenerServiceStatus.setHeartbeat(now);
		listenerServiceStatus.setVersion("2.27.0 (100)");

		listenerServiceStatus.getInstances().put("0C-C4-7A-A9-09-28", new ListenerServiceInstanceDetails().update("192.168.1.100", "listenerservice-vm-01", "2.27.0 (100)", "Oracle Corporation 1.8.0_241", "Windows 7 6.1 amd64", now - 5000L));
		listenerServiceStatus.getInstances().put("0C-C4-7A-A9-09-29", new ListenerServiceInstanceDetails().update("192.168.1.101", "listenerservice-vm-02", "2.27.0 (100)", "Oracle Corporation 1.8.0_241", "Windows 7 6.1 amd64", now));
		
		return listenerServiceStatus;
	}
}
