/*
 * Works out whether this installation is a dev, preprod or prod environment from server names in a
 * local properties file, and for dev or preprod overwrites selected rows of the project_properties
 * table with a fixed set of endpoint values. main runs the whole flow: it switches the connection
 * layer to standalone mode, classifies the environment, picks the map for that environment and
 * passes it to updateDevConfiguration. The process exit code reports the outcome: 0 after an
 * update, 11 for prod with nothing changed, and 1 to 5 for the kind of exception caught.
 */
package com.rennero.raymedi.webreporter.util.preReqCheck;

import com.rennero.raymedi.common.util.DatabaseUtil;
import com.rennero.raymedi.common.util.SetupConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class EnvironmentCheck
{
	private static final Logger logger = Logger.getLogger("EnvironmentCheck.class");
	
	/**
	 * The ini path is resolved against the process working directory, and a missing file throws
	 * FileNotFoundException, which main turns into exit code 1. Absent keys become "" so their
	 * contains checks are false. The dev tests run first, so a GFTSERVER value holding both
	 * "samtest" and "preprod" yields "dev"; only values matching no pattern fall through to
	 * "prod".
	 */
	public static String checkIsDevMode() throws FileNotFoundException, 
	IOException, SQLException, Exception
	{
		Properties prop = new Properties();

		try(FileInputStream in = new FileInputStream("../../../localdata.ini"))
		{
			prop.load(in);
		}

		String gftprovServerPath = prop.getProperty("GFTPROV_SERVERPATH") != null ?
				prop.getProperty("GFTPROV_SERVERPATH").toLowerCase() : "";
		String gftstoreserver = prop.getProperty("GFTSTORESERVER") != null ?
				prop.getProperty("GFTSTORESERVER").toLowerCase() : "";
		String gftserver = prop.getProperty("GFTSERVER") != null ?
				prop.getProperty("GFTSERVER").toLowerCase() : "";

		if(gftprovServerPath.contains("labtest")||gftprovServerPath.contains("samtest")
				||gftstoreserver.contains("storetest")||gftserver.contains("labtest")
				||gftserver.contains("samtest"))
		{
			return "dev";		
		}
		else if(gftserver.contains("preprod"))
		{
			return "preprod";
		}
		else
		{
			return "prod";
		}

	}

	/**
	 * Uses one connection for every entry: each map key is matched against prop_name and its value
	 * written to prop_value. A key with no matching row updates nothing and raises no error. An
	 * empty map opens and closes the connection without running a statement. No commit is issued
	 * here, so whether the writes persist depends on the connection's auto-commit setting.
	 */
	public static void updateDevConfiguration(Map<String,String> sourceDevMap) throws SQLException, Exception
	{
		PreparedStatement stmt=null;
		Connection con = null;
		try
		{
			con =  DatabaseUtil.getConnection();
			for(Map.Entry<String, String> m:sourceDevMap.entrySet()) 
			{  

				logger.info("Key:::::::::" + m.getKey());
				logger.info("val:::::::::" + m.getValue());

				// The previous entry's statement is closed; the last one is closed below.
				if(stmt!=null){
					stmt.close();
				}
				stmt=con.prepareStatement("update project_properties set prop_value=? where prop_name=?");
				stmt.setString(1, m.getValue());
				stmt.setString(2, m.getKey());
				stmt.executeUpdate();
			}

		}finally
		{

			if(stmt!=null){
				stmt.close();
			}
			if(con!=null){
				con.close();
			}
		}
	}

	/**
	 * Builds a new map on each call; its keys must equal existing prop_name values to have any
	 * effect.
	 */
	public static Map<String,String> getdevProperties() 
	{
		Map<String,String> devPropsMap = new HashMap<String,String>();
		//SAM url
		devPropsMap.put("SAM_URL", "http://labtest.vendor.example");
		devPropsMap.put("PEER_GROUP_SITE", "mysqldb:7373");
		devPropsMap.put("TRUEALERT_BASE_URL", "https://sites1.vendor.example/");
		devPropsMap.put("TRUEALERTS_URL", "https://sites1.vendor.example/Alert");
		devPropsMap.put("ECOMMERCE_SAM_URL", "http://labtest.vendor.example/license_module/addonActivation.php?req=plugin");
		devPropsMap.put("GOSECURE_URL", " http://gosecure-statistics.qa.vendor.example");
		return devPropsMap;
	}

	/**
	 * Has the same keys as the dev map and differs only in the GOSECURE_URL host.
	 */
	public static Map<String,String> getPreProdProperties()
	{
		Map<String,String> preProdPropMap =	new HashMap<String,String>();
		preProdPropMap.put("SAM_URL", "http://labtest.vendor.example");
		preProdPropMap.put("PEER_GROUP_SITE", "mysqldb:7373");
		preProdPropMap.put("TRUEALERT_BASE_URL", "https://sites1.vendor.example/");
		preProdPropMap.put("TRUEALERTS_URL", "https://sites1.vendor.example/Alert");
		preProdPropMap.put("ECOMMERCE_SAM_URL", "http://labtest.vendor.example/license_module/addonActivation.php?req=plugin");
		preProdPropMap.put("GOSECURE_URL", " http://gosecure-statistics.retail.vendor.example");
		return preProdPropMap;

	}

	public static void main(String[] args)
	{
		// Set before any database call so that the connection obtained in updateDevConfiguration
		// uses standalone mode.
		SetupConfig.connection_standalone = true;
		try
		{
			//Check current Environment
			String envMode = EnvironmentCheck.checkIsDevMode();

			if(envMode.equalsIgnoreCase("dev"))
			{
				Map<String,String> sourceDevMap = getdevProperties();
				// update into project properties
				EnvironmentCheck.updateDevConfiguration(sourceDevMap);
				System.exit(0);
			}
			else if(envMode.equalsIgnoreCase("preprod"))
			{
				Map<String,String> preProdPropMap =	EnvironmentCheck.getPreProdProperties();
				//update into project properties
				EnvironmentCheck.updateDevConfiguration(preProdPropMap);
				System.exit(0);
			}
			else
				System.exit(11);
		} 
		catch (FileNotFoundException fileNotFound) 
		{

			// FileNotFoundException is caught before IOException because it is a subclass; putting
			// it after would make this clause unreachable and fail compilation.
			logger.log(Level.SEVERE,"FileNotFoundException ::::", fileNotFound);
			System.exit(1);

		}
		catch(NullPointerException npe)
		{

			logger.log(Level.SEVERE,"NullPointerException ::::", npe);
			System.exit(2);			

		}
		catch (IOException ioException) 
		{

			logger.log(Level.SEVERE,"IOException ::::", ioException);
			System.exit(3);


		}
		catch (SQLException sqlException) 
		{

			logger.log(Level.SEVERE,"SQLException ::::", sqlException);
			System.exit(4);

		}
		catch(Exception e)
		{  
			logger.log(Level.SEVERE,"Exception ::::", e);
			System.exit(5);

		}

	}



}
