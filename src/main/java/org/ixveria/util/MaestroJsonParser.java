/*
 * Turns a JSON file into a Spark DataFrame by flattening it to CSV with JFlat, then reading that
 * CSV with a header row. The CSV path, MAESTRO_TMP_DIR/_spark_temp/ plus the JSON name and .csv,
 * is fixed in the constructor and registered with the SparkEngine as a temp file. flatten writes
 * there whatever file it is given.
 */
package org.ixveria.util;

import com.github.opendevl.JFlat;

import java.io.File;
import java.nio.charset.Charset;

import org.apache.commons.io.FileUtils;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.ixveria.meta.connection.SparkEngine;
import org.ixveria.share.Helper;
import org.ixveria.share.PG;

public class MaestroJsonParser
{
  File jsonFile=null;
  File csvFile=null;
  SparkEngine se=null;
  
  public MaestroJsonParser(SparkEngine spark_engine,File f)
  {
    jsonFile=f;
    csvFile=new File(PG.MAESTRO_TMP_DIR+"/_spark_temp/"+jsonFile.getName()+".csv");
    se=spark_engine;
    se.addTempFile(csvFile);
    Helper.assertDir(PG.MAESTRO_TMP_DIR+"/_spark_temp/");
  }
  
  public Dataset<Row> getDataFrame() throws Exception
  {
    Dataset<Row> df= se.spark.read().option("header","true").csv("file://"+flatten(jsonFile).getAbsolutePath());
    return df;
  }
  
  public File flatten(File file) throws Exception
  {
    Helper.stdInfo("Flattening: "+file.getName());
    JFlat flat = new JFlat(FileUtils.readFileToString(file, Charset.defaultCharset()));
    flat.json2Sheet().write2csv(csvFile.getAbsolutePath());
    return csvFile;
  }
  
}
