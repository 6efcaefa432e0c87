/*
 * Builds a co-occurrence graph of people who took part in the same meetings, taken from call
 * history, and groups them into communities that callers read back as lists of member ids.
 * Observer notifications start rebuildGraph on a new thread, and a running flag turns away a
 * rebuild that starts while another is in progress. Meeting members other than the user become
 * vertices, and each pair met together gets an edge whose weight counts the shared meetings.
 * detectCommunities clusters the edges, and collectClusters turns each edge cluster into its
 * member ids ordered by weight.
 */
package com.pelnerio.norlevan.graph;

import com.pelnerio.norlevan.AppEngine;
import com.pelnerio.norlevan.contacts.ProfileManager;
import com.pelnerio.norlevan.contacts.graph.clustering.SocialEdge;
import com.pelnerio.norlevan.contacts.graph.clustering.hierarchy.weighted.WeightedClusters;
import com.pelnerio.norlevan.clustering.partition.EdgeClustering;

import edu.uci.ics.jung.graph.UndirectedSparseGraph;
import edu.uci.ics.jung.graph.UndirectedGraph;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.norlevan.ngn.model.AccountInfo;
import org.norlevan.ngn.model.NgnHistoryEvent;
import org.norlevan.ngn.services.HistoryService;

public class SocialGraphBuilder implements Observer {
	final String TAG = SocialGraphBuilder.class.getCanonicalName();
	private static SocialGraphBuilder instance;
	private AccountInfo profile;
	static {
		// The single instance exists from class load; getInstance only refreshes its profile and
		// list.
		instance = new SocialGraphBuilder();
	}
	/**
	 * Guarded by its own lock: rebuilds clear and refill it inside that lock, and getClusters
	 * copies it inside the same lock.
	 */
	private ArrayList<ArrayList<String>> clusters;
	private boolean running = false;

	
	/**
	 * Reads the current profile each time, so rebuilds drop the id of the profile loaded by the
	 * most recent call.
	 */
	public static SocialGraphBuilder getInstance(){
		instance.profile = ProfileManager.getInstance().getProfile();
		if(instance.clusters==null)
			instance.clusters = new ArrayList<ArrayList<String>>();
		return instance;
	}
	
	/**
	 * Returns a copy, so callers can iterate it while a rebuild refills the list.
	 */
	public ArrayList<ArrayList<String>> getClusters() {
		if(clusters != null)
		{
			synchronized (clusters) {
				return new ArrayList<ArrayList<String>>(clusters);
			}
		}
		return clusters;
	}

	public void rebuildGraph() {
		// The check and set sit together under the instance lock, so of two overlapping calls one
		// builds and the other returns at once.
		synchronized (this) {
			if(running)//skip rebuilding in case of already running
				return;
			running = true;
		}
		try {
		UndirectedSparseGraph<String, SocialEdge> graph = 
				new UndirectedSparseGraph<String, SocialEdge>();
		HistoryService history = AppEngine.getInstance().getHistoryService();
		
		List<NgnHistoryEvent> events = new ArrayList<NgnHistoryEvent>();
		for(Map.Entry<String,List<NgnHistoryEvent>> entry : history.getCallHistory().entrySet()) {	
			events.addAll(entry.getValue());
		}
		
		for(NgnHistoryEvent event : events) {
			if(!event.isMeetingEvent())
				continue;
			// A remote party such as "a,x;b,y" yields members "a" and "b": entries are split on
			// ';' and each keeps the text before its first ','; the user's own formatted id is
			// then removed once.
			String[] members = event.getRemoteParty().split(";");
			List<String> memberIds = new ArrayList<String>(members.length);
			for(int i=0; i<members.length; i++){
				memberIds.add(members[i].split(",")[0]);
			}
			//remove myself
			memberIds.remove(profile.getFormattedUserId());
			addCoOccurrence(graph, memberIds.toArray(new String[memberIds.size()]));
		}
		synchronized (clusters) {
			detectCommunities(graph);
		}
		} finally {
			synchronized (this) {
				running = false;
			}
		}
	}
	
	/**
	 * Meetings with fewer than two members add nothing; for members a, b and c it adds or
	 * strengthens a-b, a-c and b-c, so a second meeting of a and b lifts a-b to weight 2.
	 */
	private void addCoOccurrence(UndirectedGraph<String, SocialEdge> graph, String[] vmembers) {
		if(vmembers.length<=1)
			return;
		//for case users in the event is new, create vertex for them first
		int length = vmembers.length;
		for(String member : vmembers) {
			if(!graph.containsVertex(member))
				graph.addVertex(member);
		}
		
		for(int i=0; i<length; i++) {
			for(int j=i+1; j<length; j++) {
				SocialEdge edge = graph.findEdge(vmembers[i], vmembers[j]);
				if(edge==null) {
					//init weight edge
					String id = vmembers[i] + "#" + vmembers[j];
					edge = new SocialEdge(id, 1.0f);
					graph.addEdge(edge, vmembers[i], vmembers[j]);
				} else {//just compute weight
					edge.weight+=1.0f;
				}
			}//for j
		}//for i
	}
	
	/**
	 * Selectors for the clustering method that detectCommunities switches on.
	 */
	private final static int JUNG = 1;
	private final static int TRIAD_WEIGHT = 3;
	private final static int D2CT = 2;

	/**
	 * Empties the list and refills it from the chosen clustering; the switch selects on the
	 * constant JUNG, so the first case runs.
	 */
	private void detectCommunities(UndirectedGraph<String, SocialEdge> graph) {
		clusters.clear();
		
		switch(JUNG) {
			case JUNG:{ 
				//call JUNG algorithm
				long start = System.currentTimeMillis();
				EdgeClustering result = com.pelnerio.norlevan.clustering.metric.ClusterFinder.findBestCluster(graph,
						GraphEdgeLayers.buildLayers(graph));
				if(result!=null)
				{
					Set<Set<SocialEdge>> split = result.getClusters();
					if(split!=null && !split.isEmpty())
						collectClusters(graph, split.iterator(), clusters);
				}
				break;
			}	
			case D2CT: {
				long start = System.currentTimeMillis();
				ClusterFinder<String, SocialEdge> detector = new ClusterFinder<String, SocialEdge>();
				Collection<Set<SocialEdge>> split = detector.findBestCluster(graph);
				if(split!=null && !split.isEmpty())
					collectClusters(graph, split.iterator(), clusters);
				break;
			}
			
			case TRIAD_WEIGHT:{
				//build weighted cluster
				long start = System.currentTimeMillis();
				TriadWeights<String, SocialEdge> wbuilder = new TriadWeights<String, SocialEdge>(graph);
				WeightedClusters<SocialEdge> wcluster = wbuilder.getWeights();
				if(wcluster==null)
					return;
				//call cluster finder
				EdgeClustering result = com.pelnerio.norlevan.clustering.metric.ClusterFinder.findBestCluster(graph, wcluster);
				
				if(result ==null)
					return;
				Set<Set<SocialEdge>> split = result.getClusters();
				if(split!=null && !split.isEmpty())
					collectClusters(graph, split.iterator(), clusters);
				break;
			}
			
		}//switch
	}
	
	/*
	* convert jung cluster to array of array
	*/
	private void collectClusters(
			UndirectedGraph<String, SocialEdge> graph,
			Iterator<Set<SocialEdge>> iterator,
			ArrayList<ArrayList<String>> clusters) {
		// Member ids are recovered by splitting each edge label on '#', so ids that contain '#'
		// would be split apart; a member's weight is the sum of the weights of its edges in the
		// cluster.
		while(iterator.hasNext()) {
			Set<SocialEdge> cluster = iterator.next();
			//sanity
			if(cluster==null || cluster.isEmpty())
				continue;
			Iterator<SocialEdge> it = cluster.iterator();
			Map<String, Float> memberWeights = new TreeMap<String, Float>();
			while(it.hasNext()) {//each edge
				SocialEdge edge = it.next();
				String[] memberIds = edge.label.split("#");
				for(int i=0; i<memberIds.length; i++) {
					String id = memberIds[i];
					if(memberWeights.containsKey(id))
						memberWeights.put(id, memberWeights.get(id)+edge.weight);
					else
						memberWeights.put(id, edge.weight);
				}
			}//for edge
			ArrayList<String> np = new ArrayList<String>();
			//members sorted by ascending weight
			SortedSet<Map.Entry<String, Float>> memberWeightsSorted = new TreeSet<Map.Entry<String, Float>>(new Comparator<Map.Entry<String,Float>>() {
				@Override
				public int compare(Map.Entry<String,Float> lhs, Map.Entry<String,Float> rhs) {
					int comparsion = lhs.getValue().compareTo(rhs.getValue());
					// Returning 1 on equal weights keeps members with the same weight, which the
					// TreeSet would otherwise drop as duplicates; the order is ascending by
					// weight.
					return comparsion==0 ? 1 : comparsion;
				}
			});
			memberWeightsSorted.addAll(memberWeights.entrySet());
			
			
			for(Map.Entry<String, Float> entry : memberWeightsSorted){
				np.add(entry.getKey());
			}
			clusters.add(np);
		}
	}//collect
	
	/**
	 * Each notification starts its own thread; rebuildGraph's running flag makes overlapping ones
	 * return early.
	 */
	@Override
	public void update(Observable observable, Object data) {
		new Thread(new Runnable(){
			@Override
			public void run() {
				rebuildGraph();
			}}).start();
	}
}
