/*
 * Sends an ASQ query with extra key=value parameters through the session's ItvEdgeManager and
 * parses the text reply. The reply is split into lines: the first holds the title inside angle
 * brackets, the next six are key=value header fields, and data rows start at index 8. The parsed
 * rows are kept in asqDataList, and the getters read rows or '|'-separated fields from it,
 * returning empty values when an index is past the end.
 */
package com.vallenex.android.backoffice;

import com.vallenex.android.ItvSession;
import com.vallenex.android.utils.ItvLog;

import java.util.Map;

public class AsqDataCollector {
	private static final String          TAG = "AsqDataCollector";

	private String 						 asqTitle = "";
	private String                       version  = "";
	private boolean                      status   = false;
	private int                          nResults = 0;
	private int                          nCol     = 0;
	private int                          nRow     = 0;
	private int                          size     = 0;
	private int                          maxRowSize = 0;
	private String[]			 		 asqDataList = new String[0];

    public boolean isAsqStatus() {
        return status;
    }

	/**
	 * Always returns true; a header line without '=' leaves its field at its default, while a
	 * non-numeric count makes Integer.parseInt throw.
	 */
	private boolean extractAsqHeaderData(String asqDataResponse) {
		boolean  bFlag = true;

		String HeaderData[] = new String[1];
		HeaderData[0] = "";

		//Split the response into lines
		String asqDataItems[]    = asqDataResponse.split("\n");
		String ItemFields[] = new String[2];
		int idx=0;

		//Extract the data according to the fields position in the received message
		asqTitle="";

		// For "<Result>" the split on '<' or '>' gives "" and "Result", so the title is "Result";
		// idx moves on only when the length check passes.
		if ((asqDataItems.length>=1 && (ItemFields=asqDataItems[idx++].split("[<>]")).length>=2))
			asqTitle=ItemFields[1];

		version="";
		if ((asqDataItems.length>=2 && (ItemFields=asqDataItems[idx++].split("=")).length>=2))
			version=ItemFields[1];

		status=false;
		if ((asqDataItems.length>=3 && (ItemFields=asqDataItems[idx++].split("=")).length>=2))
			status=(ItemFields[1].compareTo("pass")==0);

		nResults=0;
		if ((asqDataItems.length>=4 && (ItemFields=asqDataItems[idx++].split("=")).length>=2))
			nResults=Integer.parseInt(ItemFields[1]);

		bFlag=true; nCol=0;
		if ((asqDataItems.length>=5 && (ItemFields=asqDataItems[idx++].split("=")).length>=2))
			nCol=Integer.parseInt(ItemFields[1]);

		bFlag=true; nRow=0;
		if ((asqDataItems.length>=6 && (ItemFields=asqDataItems[idx++].split("=")).length>=2))
			nRow=Integer.parseInt(ItemFields[1]);


		bFlag=true; size=0;
		if ((asqDataItems.length>=7 && (ItemFields=asqDataItems[idx++].split("=")).length>=2))
			size=Integer.parseInt(ItemFields[1]);

		//maxRowSize is read from the same line as size
		bFlag=true; maxRowSize=0;
		if ((asqDataItems.length>=7 && (ItemFields=asqDataItems[6].split("=")).length>=2))
			maxRowSize=Integer.parseInt(ItemFields[1]);

		return bFlag;
	}

	private boolean extractAsqDataPortion(String asqDataResponse)
	{
		boolean  bFlag = true;

		//Split the response into lines; data rows start at line 8
		String asqDataItems[]    = asqDataResponse.split("\n");
		String ItemFields[] = new String[1];
		asqDataList=new String[0];
		// Needs at least nine lines; the row count is the nRow value from line index 5.
		if ((asqDataItems.length>=9 && (ItemFields=asqDataItems[5].split("=")).length>=2))
		{
			// Caps the count at the lines actually present, for example 12 lines with nRow=10 give
			// min(10, 4) = 4 rows from indexes 8 to 11.
			int rowCount=Math.min(Integer.parseInt(ItemFields[1]), asqDataItems.length-8);
			if (rowCount>0)
			{
				// When rowCount is 0 or negative, asqDataList stays empty.
				asqDataList=new String[rowCount];
				for(int nIndex=0; nIndex<rowCount; nIndex++)
					asqDataList[nIndex]=asqDataItems[nIndex+8];
			}
		}
		return bFlag;
	}

	public String getDataRow(int DataIndex)
	{
		String sResultLine="";
		// An index past the last row yields an empty string instead of an exception.
		if(asqDataList.length>DataIndex)
		{
			sResultLine=asqDataList[DataIndex];
		}
		return sResultLine;
	}

	public int getNumDataRows()
	{
		return asqDataList.length;
	}

	public String[] getParsedRowData(int DataIndex)
	{
		String sRowData[]=new String[0];
		if(asqDataList.length>DataIndex)
		{
			// Everything before the first '|' is dropped, so "A|B|C" gives {"B", "C"}; a row
			// without '|' gives an empty array.
			String sBuffData[]=asqDataList[DataIndex].split("\\|",2);
			if(sBuffData.length>1)
			{
				sRowData=sBuffData[1].split("\\|");
			}
		}
		return sRowData;
	}

	public String getItemFromRowData(int DataIndex,  int ItemIndex)
	{
		String sData = "";
		if(asqDataList.length>DataIndex)
		{
			String sBuffData[]=asqDataList[DataIndex].split("\\|",2);
			if(sBuffData.length>1)
			{
				// Item index 0 is the field after the first '|', and trailing empty fields are
				// removed by split.
				String sRowData[]=sBuffData[1].split("\\|");
				if(sRowData.length>ItemIndex)
				{
					sData=sRowData[ItemIndex];
				}
			}
		}

		return sData;
	}

	public void cleardata()
	{
		asqDataList=new String[0];		
	}

	public void invokeAsqRequest(String sRequestQuery, Map<String,String> keywordParams){

        if (keywordParams != null) {
            for (String key : keywordParams.keySet()) {
                // Each map entry is appended as "&key=value" in the map's iteration order.
                sRequestQuery += "&" + key + "="+ keywordParams.get(key);
            }
        }

        ItvLog.d(TAG,"invokeAsqRequest Request : " + sRequestQuery);
		if (!sRequestQuery.isEmpty()) {
			ItvEdgeManager em = ItvSession.getInstance().getEdgeManager();
			String s = em.getAsqData(sRequestQuery);

			// An empty reply leaves the data from the previous request in place.
			if (s.isEmpty()){
				ItvLog.d(TAG,"invokeAsqRequest : No ASQ Data received:");
			} else {
				ItvLog.d(TAG,"invokeAsqRequest : ASQ Data received:"+s);
				//parse the returned string
				extractAsqHeaderData(s);
				extractAsqDataPortion(s);
			}
		}
	}
}
