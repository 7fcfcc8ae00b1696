/*
 * Holds talkback events in memory under a size budget and uploads them as one batch through
 * TalkBackClient.send. offer and sendNow submit their work to a single-thread executor, so adds
 * and send-then-clear steps run in submission order. A separate scheduled thread runs the
 * heartbeat listeners. shutdown stops the scheduler, queues a final upload and waits up to five
 * seconds for it.
 */
package com.evrolia.talkback;

import com.google.common.collect.Lists;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evrolia.talkback.preferences.HeartbeatEvent;
import com.evrolia.talkback.preferences.QueueOverflowEvent;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TalkBackQueue {

	private static final Logger LOGGER = Logger
			.getLogger(TalkBackQueue.class);

	private static final int SUBMIT_TIME = 15;
	private static final Gson GSON = new GsonBuilder().create();
	
	private Deque<Object> queuedObjects;
	private int queueSize;
	private final int maxWeight;
	private final ScheduledExecutorService submitJobPlanner;
	private final ExecutorService workQueueProcessor;
	private static final long TIMEOUT = 5L;
	
	public TalkBackQueue(int maxWeight) {
		
		this.maxWeight = maxWeight;
		
		queuedObjects = new ArrayDeque<Object>();

		submitJobPlanner = Executors.newScheduledThreadPool(1);
		workQueueProcessor = Executors.newSingleThreadExecutor();
		
		// Listeners run in reverse order, so this heartbeat listener, registered second, runs
		// first. Its add task is therefore queued before the send task and lands in the same
		// batch. Listeners added later run before both.
		addHearbeatListener(() -> {
			sendNow();
		});
		addHearbeatListener(() -> {
			TalkBackClient.offer(new HeartbeatEvent());
		});
		Runnable listenersTask = () -> {
			List<Runnable> reversed = Lists.reverse(heartbeatListeners);
			for (Runnable hearbeat : reversed) {
				try {
					hearbeat.run();
				} catch (Throwable t) {
					LOGGER.log(Level.ERROR, t);
				}
			}
		};
		// The first run is 15 minutes after construction. Each later run starts 15 minutes after
		// the previous one ends.
		submitJobPlanner.scheduleWithFixedDelay(listenersTask , SUBMIT_TIME, SUBMIT_TIME, TimeUnit.MINUTES);
	}
	
	public void sendNow() {
		Runnable sendTask = () -> {
			// Sends a copy of the buffer. Because push adds at the front, the list is newest
			// first. The buffer is cleared whether or not the upload succeeded.
			TalkBackClient.send(Lists.newArrayList(queuedObjects));
			clearQueue();
		};
		workQueueProcessor.submit(sendTask);
	}
	
	public void clearQueue() {
		queuedObjects.clear();
		queueSize = 0;
		queueOverflow = false;
	}
	
	public void addToQueue(Object obj) {
		int weight = weight(obj);
		// For example, an item whose JSON is 100 characters weighs 200.
		if (queueSize + weight <= maxWeight) {
			queuedObjects.push(obj);
			queueSize += weight;
		} else {
			// Once the budget is exceeded, one QueueOverflowEvent marker is pushed, and further
			// items are dropped until clearQueue. The marker does not count toward queueSize.
			if(!queueOverflow) {
				queueOverflow = true;
				queuedObjects.push(new QueueOverflowEvent());
			}
		}
	}
	
	public int weight(Object obj){
		int length = GSON.toJson(obj).length();
		return  2 * length;
	}

	public void offer(Object obj) {
		Runnable addTask = () -> {
			addToQueue(obj);
		};
		workQueueProcessor.submit(addTask);
	}

	public void shutdown() {
		submitJobPlanner.shutdown();
		// The scheduler stops first so no new heartbeat arrives. The final send is submitted
		// before the executor shuts down, so it still runs.
		sendNow();
		workQueueProcessor.shutdown();
		try {
			workQueueProcessor.awaitTermination(TIMEOUT, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private LinkedList<Runnable> heartbeatListeners = new LinkedList<Runnable>();

	public boolean addHearbeatListener(Runnable listener) {
		return heartbeatListeners.add(listener);
	}

	public boolean removeHearbeatListener(Runnable listener) {
		return heartbeatListeners.remove(listener);
	}

	private boolean queueOverflow = false;
}
