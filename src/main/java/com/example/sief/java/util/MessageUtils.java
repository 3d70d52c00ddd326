/*
 * Runs a Zyre peer node that joins group "Test", advertises the local user in a "userInfo" header
 * and loops over received events. ENTER adds a peer to the shared list; LEAVE, EXIT and EVASIVE
 * remove it. WHISPER messages carry JSON whose "cmd" field updates the task maps held by
 * SharpenIEF or stores incoming offers in fileMap. stateHandler is notified with what 1 (peer
 * added), 2 (peer removed) or 3 (new offer). recvShout blocks for the life of the node and creates
 * it, so sendMessage and stop need recvShout to have started first.
 */
package com.example.sief.java.util;

import android.os.Message;
import android.util.Log;

import com.example.sief.pa.SPTransTask;
import com.example.sief.pa.SPUserInfo;
import com.example.sief.pa.SharpenIEF;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.wlf.filedownloader.FileDownloader;
import org.zeromq.czmq.Zmsg;
import org.zeromq.zyre.Zyre;

public class MessageUtils {
	SharpenIEF realization = SharpenIEF.getInstance();
	JsonUtil json;
	Zyre node;
	List<SPUserInfo> list;
	/**
	 * Incoming offers keyed by taskTag; the receive loop writes to it while other callers read it
	 * through getFileInfoMap.
	 */
	Map<String, SPTransTask> fileMap = new ConcurrentHashMap<String, SPTransTask>();
	SendFileUtil sendFileUtil;
	ReceiveFileUtil receiveFileUtil;
	/**
	 * The helpers come from the singleton, so it must already provide them when this object is
	 * built.
	 */
	public MessageUtils(){
    json	= realization.getJsonUtils();
    sendFileUtil=	realization.getSendUtil();
    receiveFileUtil = realization.getReceiveFileUtil();
	}

	public List<SPUserInfo> recvShout(String name, SPUserInfo info) {		
		node = new Zyre(name);
		node.join("Test");
	    // The node's uuid becomes the local peer ID before the header is built, so remote peers
	    // can match LEAVE and EXIT events against userPeer.
	    info.setUserPeer(node.uuid());
		String userInfo = json.packageUserInfo(info);
		node.setHeader("userInfo",userInfo);
		// Copy-on-write lets getOthersUser callers iterate while this loop adds and removes peers.
		List<SPUserInfo> list = new CopyOnWriteArrayList<SPUserInfo>();
		this.list = list;
		node.start();
		String message_type;
		String message_name;
		String message_peer;
		String message_address;
		String message_group;
		String message_body;
		Zmsg message;
		// The loop only exits when recv returns null; every other event is handled and the loop
		// waits again.
		while (true) {
			message = node.recv();
			if (message == null) {
				break;
			}
			message_type = message.popstr();
			if (message_type.equals("ENTER")) {
				message_peer = message.popstr();
				message_name = message.popstr();
				String header = node.peerHeaderValue(message_peer, "userInfo");
			    message_address = message.popstr();
				message_group = message.popstr();
				SPUserInfo peerInfo = json.analysisUserInfoJson(header);
				// No duplicate check is made, so a repeated ENTER for the same peer adds a second
				// entry.
				list.add(peerInfo);
				Message msg = new Message();
				msg.what=1;
				realization.stateHandler.sendMessage(msg);
			}

			if (message_type.equals("LEAVE")) {
				String nodetemp = message.popstr();
				System.out.println("退出" + nodetemp);
				// After a removal, i-- keeps the index on the element that shifted into slot i, so
				// adjacent entries with the same peer are all removed.
				for (int i = 0; i < list.size(); i++) {
					if (nodetemp.equals(list.get(i).getUserPeer())) {
						System.out.println("退出" + nodetemp);
						message_name = message.popstr();
						message_address = message.popstr();
						message_group = message.popstr();
						list.remove(i);
						i--;
						Message msg = new Message();
						msg.what=2;
						realization.stateHandler.sendMessage(msg);
					
					}
				}
			}
			if (message_type.equals("EXIT")) {
				String EXITNODE = message.popstr();
				System.out.println("退出" + EXITNODE);
				for (int i = 0; i < list.size(); i++) {
					if (EXITNODE.equals(list.get(i).getUserPeer())) {
						System.out.println("退出" + EXITNODE);
						message_name = message.popstr();
						message_address = message.popstr();
						message_group = message.popstr();
						list.remove(i);
						i--;
						Message msg = new Message();
						msg.what=2;
						realization.stateHandler.sendMessage(msg);
					}
				}
			}
			if (message_type.equals("EVASIVE")) {
				String EXITNODE = message.popstr();
				System.out.println("退出" + EXITNODE);
				for (int i = 0; i < list.size(); i++) {
					if (EXITNODE.equals(list.get(i).getUserPeer())) {
						System.out.println("退出" + EXITNODE);
						message_name = message.popstr();
						message_address = message.popstr();
						message_group = message.popstr();
						list.remove(i);
						i--;
						Message msg = new Message();
						msg.what=2;
						realization.stateHandler.sendMessage(msg);
					}
				}
			}
			if (message_type.equals("WHISPER")) {
				Message msg = new Message();
				message_peer = message.popstr();
				message_name = message.popstr();
				message_body = message.popstr();
				JSONObject js;			
				try {
					js = new JSONObject(message_body);
	                // The cmd is read as a string and converted, so a numeric cmd such as 6
	                // arrives as "6" and maps back to 6.
	                String type=js.getString("cmd");
					SPTransTask task;
					switch (Integer.valueOf(type)){
                     
					
					// A progress report from the receiver updates the sender's own task in place;
					// an unknown taskTag makes trTask null, and the resulting exception is caught
					// below.
					case 6 :
						 task =json.analysisJson(message_body);
						Map<String, SPTransTask> sfMap= realization.getSendFileInfoMap();	
						SPTransTask trTask=sfMap.get(task.getTaskTag());
						trTask.setFileCurrentSize(task.getFileCurrentSize());
						trTask.setFileTransSpeed(task.getFileTransSpeed());
						trTask.setTaskStatu(task.getTaskStatu());
						trTask.setTransProgress(task.getTransProgress());	
						sfMap.put(task.getTaskTag(), trTask);
						realization.setSendFileInfoMap(sfMap);
						break;
					
				case 5 :
				    task = json.analysisJson(message_body);
				    Map<String, SPTransTask> sTransTaskMap= realization.getSendFileInfoMap();
				    trTask=sTransTaskMap.get(task.getTaskTag());
				    // Maps the receiver's operate code to a local status: 1 gives 3, 0 gives 2 and
				    // any other value gives 1, matching the mapping used in case 4.
				    trTask.setTaskStatu(task.getTaskStatu() == 1 ? 3 : task.getTaskStatu() == 0 ? 2 : 1);
				    realization.setSendFileInfoMap(sTransTaskMap);
				    break;
				case 4 :
					task= json.analysisJson(message_body);
					Map<String,SPTransTask> receiveMap = realization.getRealTimeReceiveFileInfoMap();
		            trTask= receiveMap.get(task.getTaskTag());
		            Log.d("发送方操作文件中", "操作文件"+task.getTaskStatu());
					// Operate 1 cancels the download (status 3), 0 pauses it (status 2) and 2
					// restarts it by URL (status 1); any other code leaves the status unchanged.
					switch (task.getTaskStatu()){
					case 1:
						realization.cancelReceiveFile(trTask.getTaskTag());
						trTask.setTaskStatu(3);
						break;
					case 0:
						realization.pauseReceiveFile(trTask.getTaskTag());
						trTask.setTaskStatu(2);
						break;
					case 2:
						FileDownloader.start(trTask.getFileUrl());
						trTask.setTaskStatu(1);
						
						break;
					}
					receiveMap.put(trTask.getTaskTag(), trTask);
					realization.getReceiveFileUtil().setReceiveFileInfoMap(receiveMap);
					break;
				case 2 :
				
					task = json.analysisJson(message_body);
					// Attaches the sender's SPUserInfo by matching the whisper's peer ID; with no
					// match, the offer keeps no matching user.
					for(int i=0;i<list.size();i++){
						if(list.get(i).getUserPeer().equals(message_peer)){
							task.setMatchUserInfo(list.get(i));
						}
					}
					fileMap.put(task.getTaskTag(), task);
					msg.what=3;
					realization.stateHandler.sendMessage(msg);
					break;
				case 0 :
					task=null;
					break;
						
					}
					
				} catch (Exception e) {
					e.printStackTrace();
					Log.i("MessageUtils","message_body:"+message_body);

				}
			}
		}
		return list;
	}
	

	

	
	

	/**
	 * Returns the list created by the last recvShout call, or null before any call.
	 */
	public List<SPUserInfo> getOthersUser() {
		return list;
	}

	/**
	 * Clears the peer list, then stops the node; both fields are set only by recvShout.
	 */
	public void stop() {
		list.clear();
		node.stop();
	}
	

	
	/**
	 * Sends the text directly to the single peer whose Zyre ID is given.
	 */
	public void sendMessage(String peer, String taskInfo){
	  node.whispers(peer, taskInfo);
	}
	

	
	public Map<String, SPTransTask> getFileInfoMap(){
		return fileMap;
		
	}
	/**
	 * Drops all pending offers received through cmd 2.
	 */
	public void clearFileInfoMap(){
		fileMap.clear();
		return;
		
	}

	
}
