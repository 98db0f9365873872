/*
 * Pulls new add-on orders from a remote license service and records them in an order summary table
 * and an order history table. insertOrderDtls loads the table prefix, customer id and service URL
 * into static fields that getOrderDetails and applyOrders then read, so those methods rely on it
 * having run first, and the fields are shared by every caller. For each order, applyOrders either
 * creates the summary row with the purchased count or adds that count to the stored total, writing
 * a history row with the old and new totals. Orders whose number is already in the history are
 * skipped. getOrderCount separately reports the license state and a count.
 */
package com.rennero.raymedi.webreporter.webservice.dao;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.HttpUtils;
import com.rennero.raymedi.webreporter.util.AddonPrepaidLicense.PrepaidLicUtil;
import com.rennero.raymedi.webreporter.webservice.model.AddOnVersions;
import com.rennero.raymedi.webreporter.webservice.model.AddonOrderData;
import com.rennero.raymedi.webreporter.webservice.model.AddonOrderModelInfo;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AddonOrderCountDao
{
	private static final Logger logger = Logger.getLogger("AddonOrderCountDao.class");
	/**
	 * Written by insertOrderDtls on each call and read by getOrderDetails and applyOrders.
	 */
	private static String dbPrefix="";
	private static String customerId="";
	private static String samUrl="";
	
	/**
	 * Returns a status object rather than throwing for IO, SQL and other failures; each is logged
	 * and turned into a short status text. Only a failure while closing the connection escapes as
	 * SQLException.
	 */
	public static AddOnVersions insertOrderDtls() throws SQLException
	{
		Connection con = null;
		AddOnVersions addOnVersions = null;
		try
		{
			addOnVersions=new AddOnVersions();
			dbPrefix = PrepaidLicUtil.getDBPrefix();
			customerId = PrepaidLicUtil.getCustomerId();
			samUrl=PrepaidLicUtil.getSAMURL();
			con = DatabaseUtil.getConnection();

			List<AddonOrderModelInfo> orderList = getOrderDetails(con);
			//Check addon in order list
			if(orderList.size()==0){
				addOnVersions.setOrderStatus("No new orders");
				return addOnVersions;
			}
			// Processing stops at the first skew code that does not return success; writes already
			// issued for earlier entries are not undone here.
			for(AddonOrderModelInfo info : orderList)
			{
				String status = applyOrders(con,info);
				if(!(status=="success")){
					addOnVersions.setOrderStatus(status);
					return addOnVersions;
				}
			}
			addOnVersions.setOrderStatus("Success");
		}
		catch(IOException e)
		{
			logger.log(Level.SEVERE, "IOException occurred ",e);
			addOnVersions.setOrderStatus("Failed to read or write");
		}
		catch(SQLException e)
		{
			logger.log(Level.SEVERE, "SQLException occurred. ",e);
			addOnVersions.setOrderStatus("Failed due to SQL");
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Error in Applying Exception ",e);
			addOnVersions.setOrderStatus("Failed");
		}
		finally
		{
			
			if(con!=null)
				con.close();
		}
		return addOnVersions;
	}
	//Apply the order summary and order history tables
	private static String applyOrders(Connection connection , AddonOrderModelInfo info)throws Exception
	{
		if(info.getSkew_code()==null)
			  return "Skew code is null";
		String skewCode = info.getSkew_code();
		if(info.getOrders()!= null){
			for(int i = 0; i< info.getOrders().size();i++){
				// Each order is a map with the keys order_no, order_count, order_time and status.
				// The casts to String throw ClassCastException for other value types, which
				// insertOrderDtls reports as "Failed".
				String orderNo = (String)((Map)info.getOrders().get(i)).get("order_no");
				String orderPurchased = (String)((Map)info.getOrders().get(i)).get("order_count");
				String purchasetime = (String) ((Map)info.getOrders().get(i)).get("order_time");
				// The prefix is joined into the table name, while the skew code is bound as a
				// parameter.
				String checksql = "select CURRENT_ORDER_COUNT as orderCount from "+dbPrefix+"ADDON_ORDER_SUMMARY where SKEW_CODE=?";
				boolean summaryExists;
				PreparedStatement checkStmt = connection.prepareStatement(checksql);
				try
				{
					checkStmt.setString(1, skewCode);
					ResultSet result = checkStmt.executeQuery();
					summaryExists = result.next();
					result.close();
				}
				finally
				{
					checkStmt.close();
				}
				// This is the first order for the skew code: the summary starts at the purchased
				// count and the history row records old value "0". Once that row is written, later
				// orders for the same skew code in this loop take the else branch.
				if(!summaryExists)
				{
					logger.info("No purchase order found so inserting:::");
					String summaryTable_sql = "insert into "+dbPrefix+"ADDON_ORDER_SUMMARY"
							+ "(SKEW_CODE,CURRENT_ORDER_COUNT,LAST_UPDATED) values(?,?,?)";
					String historyTable_sql = "insert into "+dbPrefix+"ADDON_ORDER_HISTORY"
							+ "(SKEW_CODE,ORDER_NO,ORDER_PURCHASED,PURCHASED_DATE,ORDER_OLD_VALUE,ORDER_NEW_VALUE,ORDER_STATUS) "
							+"values(?,?,?,?,?,?,?)";
					String[] summary_data = {skewCode,orderPurchased,String.valueOf(PrepaidLicUtil.getCurrentDateTime())};
					String[] history_data = {skewCode,orderNo,orderPurchased,purchasetime,"0",orderPurchased,
							(String)((Map)info.getOrders().get(i)).get("status")};

					DatabaseUtil.executeQuery(connection, summaryTable_sql, summary_data);
					DatabaseUtil.executeQuery(connection, historyTable_sql, history_data);
				}
				else
				{
					// Stays 0 when no summary row comes back, so the update would then store 0.
					int finalQty = 0;
					PreparedStatement countStmt = connection.prepareStatement(checksql);
					countStmt.setString(1, skewCode);
					ResultSet countResult = countStmt.executeQuery();
					try{

						if(countResult.next()){
							int prevQty = countResult.getInt(1);
							// Example: a stored total of 5 and an order_count of "3" give 8. A
							// non-numeric order_count throws NumberFormatException.
							finalQty = prevQty + Integer.parseInt(orderPurchased);
						}
						logger.info("Found new orders so inserting:::");
						// The duplicate check comes after the total is computed but before any
						// write, so a repeated order number changes neither table.
						boolean orderNumExists = checkOrderNumExists(connection , orderNo);
						if(!orderNumExists)
						{
							String historyTable_Prepared_sql = "insert into "+dbPrefix+"ADDON_ORDER_HISTORY"+
									"(SKEW_CODE,ORDER_NO,ORDER_PURCHASED,PURCHASED_DATE,ORDER_OLD_VALUE,ORDER_NEW_VALUE,ORDER_STATUS) "+
									"values(?,?,?,?,?,?,?)";
							String summaryTable_update = "Update "+dbPrefix+"ADDON_ORDER_SUMMARY set CURRENT_ORDER_COUNT = ?,"
									+ "LAST_UPDATED=? where skew_code=?";
							// The old-value column is read again from the same summary row, so it
							// equals prevQty.
							String[] sql_data = {skewCode,orderNo,orderPurchased,purchasetime,String.valueOf(countResult.getInt(1)),
									String.valueOf(finalQty),(String)((Map)info.getOrders().get(i)).get("status")};
							// The summary total is updated before the history row is inserted.
							PreparedStatement updateStmt = connection.prepareStatement(summaryTable_update);
							try
							{
								updateStmt.setInt(1, finalQty);
								updateStmt.setString(2, String.valueOf(PrepaidLicUtil.getCurrentDateTime()));
								updateStmt.setString(3, skewCode);
								updateStmt.executeUpdate();
							}
							finally
							{
								updateStmt.close();
							}
							DatabaseUtil.executeQuery(connection, historyTable_Prepared_sql,sql_data);
						}
						else
							logger.info("Found duplicate Orders!!!!!");
					}
					finally
					{
						if(countResult!=null)
							countResult.close();
						countStmt.close();
					}
				}

			}
		}
		else return "Order List is null";
		return "success";
	}
	//Get the addon details which are not synced
	public static List<AddonOrderModelInfo> getOrderDetails(Connection connection)throws Exception
	{		
		// The last synced order number is sent to the service so that only later orders come back.
		String lastOrderNum = PrepaidLicUtil.getlatestOrderNum(connection);
		logger.info("Get last ordernum sync:::"+lastOrderNum);
		String final_url = samUrl+"/license_module/prepaidLicense.php?customerId="+customerId+"&lastSyncedOrder="+lastOrderNum;
		Map<String,String> addonOrdersHashMap = new HashMap<String,String>();
		Map<String,String> orderResp = HttpUtils.getResponse(final_url,addonOrdersHashMap,null,"GET");
		// The response map is turned into a string and parsed with Jackson. Parsing happens before
		// the response code check, so a non-200 body that cannot be parsed fails with a parse
		// error rather than the message below. A missing responseCode entry throws
		// NullPointerException.
		String resp = PrepaidLicUtil.convertObjectToString(orderResp);
		logger.info("response from SAM::::::::"+orderResp.toString());
		ObjectMapper mapper= new ObjectMapper();
		AddonOrderData addonOrderData = mapper.readValue(resp, AddonOrderData.class);
		logger.info("addonOrderData ::getdata:::::::::::"+addonOrderData.getData());
		if(orderResp.get("responseCode").toString().equalsIgnoreCase("200"))
			return addonOrderData.getData();
		else 
			throw new Exception("Error in getting order detais from sam");
	}
	//Get order count and license purchase status
	public static AddOnVersions getOrderCount() throws Exception
	{
		// Unlike insertOrderDtls, this method logs any failure and then rethrows it to the caller.
		AddOnVersions addon = new AddOnVersions();
		try
		{
			boolean isLicensePurchased = PrepaidLicUtil.isOrderDtlSyncAllowed();
			int orderCount = PrepaidLicUtil.fetchOrderCount("805");
			addon.setIsLicensePurchased(String.valueOf(isLicensePurchased));
			addon.setOrderCount(String.valueOf(orderCount));
			return addon;
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception thrown is ", e);
			throw e;
		}	

	}

	//Check the order num exists in order history table
	public static boolean checkOrderNumExists(Connection connection,String orderNo) throws Exception
	{
		logger.info("Checking Order Num Exists!!!!!");
		// Returns true as soon as one history row carries this order number.
		PreparedStatement stmt = connection.prepareStatement("SELECT * from ADDON_ORDER_HISTORY where ORDER_NO=?");
		ResultSet resultSet = null;
		try
		{

			stmt.setString(1, orderNo);
			resultSet = stmt.executeQuery();
			if(resultSet.next())
				return true;
			else return false;
		}
		finally
		{
			if(resultSet!=null)
				resultSet.close();
			stmt.close();

		}

	}

}
