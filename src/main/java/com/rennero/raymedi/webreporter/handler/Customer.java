/*
 * Serves a paged read of customer records from CUSTOMERLIST and writes each row through the
 * response's serializer, nesting a "details" segment that holds a bill count and a credit balance.
 * processRead runs the paged query through POSDataAccessor. For list requests it also counts the
 * matching rows to fill a Content-Range header and a closing summary. Where the details come from
 * depends on InitWebReporterServlet.base_product: for "DE" they are taken from the current row,
 * otherwise writeCreditDetails runs creditQuery once per row. Serializer calls must stay nested in
 * order: record start, optional array start, each record with its details, then array end, summary
 * and record end.
 */
package com.rennero.raymedi.webreporter.handler;

import com.rennero.raymedi.webreporter.servlet.InitWebReporterServlet;
import com.rennero.raymedi.webreporter.util.POSDataAccessor;
import com.rennero.smart.api.core.APIRequest;
import com.rennero.smart.api.core.APIResponse;
import com.rennero.smart.api.db.DBUtils;
import com.rennero.smart.api.db.DataAccessException;
import com.rennero.smart.api.handler.DefaultAPIRead;
import com.rennero.smart.api.metamodel.ModelDefinitionException;
import com.rennero.smart.api.metamodel.Resource;
import com.rennero.smart.api.metamodel.Segment;
import com.rennero.smart.api.serializer.SerializerInterface;
import com.rennero.smart.api.util.APIErrorCodes;
import com.rennero.smart.api.util.APIUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.javalite.common.Inflector;

public class Customer extends DefaultAPIRead {

  private static final Logger logger = Logger.getLogger("Customer.class");
  /**
   * Set to true when base_product is "DE" and never set back to false in this class, so as an
   * instance field it carries over between reads on the same handler. It decides whether the
   * customer id is appended to creditQuery.
   */
  private Boolean isDeProduct = false;

  @Override
  protected void processRead(APIRequest apiRequest, APIResponse apiResponse) throws IOException,
      SQLException, DataAccessException, ModelDefinitionException {
    String creditQuery = null;
    SerializerInterface serializer = apiResponse.getSerializer();
    String fields[] = apiRequest.getFields();
    String orderBy = apiRequest.getOrderBy();
    String timeZoneId = apiRequest.getTenantTimeZoneId();
    int page = apiRequest.getPage();
    int limit = apiRequest.getLimit();
    boolean idSearch = apiRequest.isSearchById();
    List searchCriteria = getSearchCriteriaList();
    // The DE query ends in "LEDGERCODE = " so a customer id can be concatenated straight onto it.
    // The other query returns one row of zeros, giving each customer {"noOfBills" : 0,
    // "creditBalance" : 0}.
    if ("DE".equalsIgnoreCase(InitWebReporterServlet.base_product)) {
      isDeProduct = true;
      creditQuery = "SELECT SUM(OUTSTANDING) AS creditBalance, SUM(CASE WHEN TRANSTYPE IN ('S','O') THEN 1 ELSE 0 END) as noOfBills from MOB_BILLWISEOUT where LEDGERCODE = ";
    } else {
      creditQuery = "SELECT 0 AS creditBalance, 0 as noOfBills from DUAL";
    }
    if (serializer == null) {
      logger.log(Level.SEVERE, "Null serializer found for request" + apiRequest.getPathInfo());
      throw new DataAccessException("Null serializer found");
    }
    apiResponse.setStatus(200);
    Resource resourceDM = getFilteredResource();
    Connection connection = getConnection();
    ResultSet rs = null;
    Segment modelObject = resourceDM.getRootSegment();
    String pluralResourceName = resourceDM.getId();
    int currentCount = 0;
    int totalPages = 0;
    int totalCount = 0;
    // Narrows the root segment's attributes to the requested fields for writeRecord. A null fields
    // array also turns on the details segment below.
    String[] attributesToFilter = resourceDM.getRootSegment().getAttributeNamesToShow(fields);
    try {
      // The inner select renames CUSTOMERLIST columns to API attribute names, so search criteria,
      // orderBy and the id attribute refer to these aliases. getCount below repeats the same
      // statement, and both must stay identical or the total would count different rows than are
      // paged.
      rs =
          POSDataAccessor
              .findAll(
                  searchCriteria,
                  orderBy,
                  page,
                  limit,
                  modelObject.getIdAttributeName(),
                  "SELECT id, name, address1 , address2,noOfBills,area, mobile, creditLimit, creditDays, creditDaysLeft, loginId, isOffer, isQty, isFree, salesMan,salesManCode, syncTs,email, allowBilling, companyCode, customerAlias, status, multiCompanyCode, noOrderRemarks, onlineAutoBill, outstanding, gstNumber, aadharNumber, panNumber, isGstExempted, stateCode, isCreditAllowed,isVoucherLock,custPaymentMode,custChqPymtDays,beatCode,marketCode,areaCode,customerLatitude,customerLongtitude,custReceiptMode,tinNo,priceLevelId,Pincode,dealerDiscountApplicable,dueBillsLimit,defaultDoctor,gender,fatherHusbandName,age,askReminderDays,defaultCustomer,invoiceType from(SELECT CUST_CODE as id, CUST_NAME as name, CUST_ADDR1 as address1, CUST_ADDR2 as address2, CUST_PLACE as area, CUST_PHONE as mobile, CUST_CRLIMIT as creditLimit, CUST_CRDAYS as creditDays, case when isnull(CUST_CRDAYS,0)>0 then (isnull(CUST_CRDAYS,0)-isnull(CUST_AGE,0)) else 0 end as creditDaysLeft, LOGIN_ID as loginId, SHOW_OFF as isOffer,SHOW_QTY as isQty, SHOW_FQTY as isFree,REPNAME as salesMan, REP_CODE as salesManCode, SYNC_TS as syncTs,email, ALLOW_BILLING as allowBilling, COMPANY_CODE as companyCode, CUSTOMER_ALIAS as customerAlias, STATUS as status, MULTI_COMPANY_CODE as multiCompanyCode, NO_ORDER_REMARKS as noOrderRemarks, ONLINE_AUTO_BILL as onlineAutoBill, OUTSTANDING as outstanding, GST_NO as gstNumber, AADHAR_NO as aadharNumber, PAN_NO as panNumber, IS_EXEMPTED as isGstExempted, STATE_CODE as stateCode,IS_Credit_Allowed as isCreditAllowed ,ISVOUCHERLOCK as isVoucherLock,CUSTPAYMENTMODE  as custPaymentMode ,CUSTCHQPYMTDAYS as custChqPymtDays ,BEATCODE as beatCode,MARKETCODE as marketCode,AREA as areaCode,Place_latitude as customerLatitude  , Place_longtitude as  customerLongtitude, no_of_sales_purc_bills as noOfBills,cust_receipt_mode as custReceiptMode,tin_no as tinNo,price_level_id as priceLevelId,Pincode as Pincode,dealer_disc_applies as dealerDiscountApplicable,due_bills_limit as dueBillsLimit,DEFAULT_DOCTOR as defaultDoctor,GENDER as gender,FATHER_NAME as fatherHusbandName,Cust_Age as age, askReminderDays as askReminderDays, defaultCustomer as defaultCustomer, invoice_type as invoiceType from CUSTOMERLIST)CUSTOMERLIST ",
                  connection);
      // Reading the first row here decides between writing records and writing NO_RECORDS.
      boolean hasNext = rs.next();
      if (hasNext) {
        // Id searches use the resource id as it is, while list requests singularize it; a resource
        // id "customers" would give "customer".
        String rootElement = idSearch ? pluralResourceName : Inflector.singularize(pluralResourceName);
        serializer.writeRecordStart(rootElement);
        if (!idSearch) {
          serializer.writeArrayStart();
          // The count is only taken for list requests that returned at least one row, so an empty
          // result never runs the second query.
          totalCount =
              POSDataAccessor
                  .getCount(
                      searchCriteria,
                      "SELECT id, name, address1 , address2,noOfBills,area, mobile, creditLimit, creditDays, creditDaysLeft, loginId, isOffer, isQty, isFree, salesMan,salesManCode, syncTs,email, allowBilling, companyCode, customerAlias, status, multiCompanyCode, noOrderRemarks, onlineAutoBill, outstanding, gstNumber, aadharNumber, panNumber, isGstExempted, stateCode, isCreditAllowed,isVoucherLock,custPaymentMode,custChqPymtDays,beatCode,marketCode,areaCode,customerLatitude,customerLongtitude,custReceiptMode,tinNo,priceLevelId,Pincode,dealerDiscountApplicable,dueBillsLimit,defaultDoctor,gender,fatherHusbandName,age,askReminderDays,defaultCustomer,invoiceType from(SELECT CUST_CODE as id, CUST_NAME as name, CUST_ADDR1 as address1, CUST_ADDR2 as address2, CUST_PLACE as area, CUST_PHONE as mobile, CUST_CRLIMIT as creditLimit, CUST_CRDAYS as creditDays, case when isnull(CUST_CRDAYS,0)>0 then (isnull(CUST_CRDAYS,0)-isnull(CUST_AGE,0)) else 0 end as creditDaysLeft, LOGIN_ID as loginId, SHOW_OFF as isOffer,SHOW_QTY as isQty, SHOW_FQTY as isFree,REPNAME as salesMan, REP_CODE as salesManCode, SYNC_TS as syncTs,email, ALLOW_BILLING as allowBilling, COMPANY_CODE as companyCode, CUSTOMER_ALIAS as customerAlias, STATUS as status, MULTI_COMPANY_CODE as multiCompanyCode, NO_ORDER_REMARKS as noOrderRemarks, ONLINE_AUTO_BILL as onlineAutoBill, OUTSTANDING as outstanding, GST_NO as gstNumber, AADHAR_NO as aadharNumber, PAN_NO as panNumber, IS_EXEMPTED as isGstExempted, STATE_CODE as stateCode,IS_Credit_Allowed as isCreditAllowed ,ISVOUCHERLOCK as isVoucherLock,CUSTPAYMENTMODE  as custPaymentMode ,CUSTCHQPYMTDAYS as custChqPymtDays ,BEATCODE as beatCode,MARKETCODE as marketCode,AREA as areaCode,Place_latitude as customerLatitude  , Place_longtitude as  customerLongtitude, no_of_sales_purc_bills as noOfBills,cust_receipt_mode as custReceiptMode,tin_no as tinNo,price_level_id as priceLevelId,Pincode as Pincode,dealer_disc_applies as dealerDiscountApplicable,due_bills_limit as dueBillsLimit,DEFAULT_DOCTOR as defaultDoctor,GENDER as gender,FATHER_NAME as fatherHusbandName,Cust_Age as age, askReminderDays as askReminderDays, defaultCustomer as defaultCustomer, invoice_type as invoiceType from CUSTOMERLIST)CUSTOMERLIST ",
                      connection);
          // With 45 matching rows and a limit of 20, 45/20 = 2.25 rounds up to 3 pages.
          totalPages =
              (int) Math
                  .ceil((double) totalCount / limit);
          int startIndex = APIUtils.getStartPosition(page, limit);
          // The end is clipped to the total. With startIndex 40 and limit 20, 60 exceeds 45, so
          // the header reads "41-45/45"; the +1 turns the zero-based start into a one-based
          // position.
          int endIndex = startIndex + limit > totalCount ? totalCount : startIndex + limit;
          apiResponse.setHeader("Content-Range", startIndex + 1 + "-" + endIndex + "/"
              + totalCount);
        }
        while (hasNext) {
          serializer.writeRecord(rs, resourceDM.getRootSegment(), attributesToFilter, timeZoneId,
              false);
          // Details are written only when the request lists no fields.
          if (fields == null) {
            if ("DE".equalsIgnoreCase(InitWebReporterServlet.base_product)) {
              // Credit details are taken from the current customer row
              String outstanding = rs.getString("outstanding");
              String noOfBills = rs.getString("noOfBills");
              // Values are concatenated unquoted into raw JSON. A null column becomes the text
              // null through string concatenation, so it appears as JSON null.
              serializer.writeSegmentStart("details", true);
              serializer.writeRaw("{\"noOfBills\" : " + noOfBills + ",\"creditBalance\" : "
                  + outstanding + "}");
              serializer.writeSegmentEnd("details", true);
            } else {
              // Each row costs a separate query here. The id is appended only when isDeProduct is
              // true, which matches the open-ended DE query.
              writeCreditDetails(
                  isDeProduct ? creditQuery + rs.getString("id") : creditQuery,
                  serializer);
            }
          }
          currentCount++;
          // The cursor moves forward before the record is closed so the loop condition is ready,
          // and the record end still belongs to the row just written.
          hasNext = rs.next();
          serializer.writeRecordEnd(rootElement);
        }
        if (!idSearch) {
          serializer.writeArrayEnd();
          serializer.writeSummary(currentCount, totalCount, page, limit, totalPages);
        }
        // Closes the outer record opened by writeRecordStart; for list requests the array and
        // summary sit inside it.
        serializer.writeRecordEnd(rootElement);
      } else {
        // With no rows, the NO_RECORDS error text is written raw under the status 200 already set,
        // with no record wrapper.
        serializer.writeRaw(APIErrorCodes.Errors.NO_RECORDS.toString());
      }
    } catch (SQLException se) {
      // SQL failures reach callers as DataAccessException. The finally block closes the result set
      // on both paths.
      throw new DataAccessException("Error occurred while trying to read data", se);
    } finally {
      DBUtils.closeResultSet(rs);
    }
  }

  /**
   * Writes one "details" segment by running creditQuery with no criteria, ordering or paging, on a
   * connection from getConnection(). Each result row becomes a raw object with noOfBills and
   * creditBalance. If the query throws, writeSegmentEnd is skipped, but the result set is still
   * closed.
   */
  private void writeCreditDetails(String creditQuery, SerializerInterface serializer)
      throws IOException, SQLException, DataAccessException {
    ResultSet rs = null;
    try {
      serializer.writeSegmentStart("details", true);
      rs =
          POSDataAccessor.findAll(null, null, 0, 0, "noOfBills", creditQuery, getConnection());
      boolean hasRs = rs.next();
      // A query returning no rows leaves an empty details segment.
      if (hasRs) {
        while (hasRs) {
          serializer.writeRaw("{\"noOfBills\" : " + rs.getString("noOfBills")
              + ",\"creditBalance\" : " + rs.getString("creditBalance") + "}");
          hasRs = rs.next();
        }
      }
      serializer.writeSegmentEnd("details", true);
    } finally {
      DBUtils.closeResultSet(rs);
    }
  }

}
