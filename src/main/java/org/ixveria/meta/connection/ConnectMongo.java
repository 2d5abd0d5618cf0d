/*
 * Opens a MongoDB client from the connection's configured user, password, authentication database,
 * host and port, and exposes databases and collections as a browsable directory tree.
 * `connectChild` must run first because listing and extraction both use the client it creates. An
 * extract streams every document of one "database/collection" (optionally filtered by a watermark)
 * into a delimited file and hands that file to a load thread. Each non-`_id` field becomes one
 * line, with nested documents flattened into "_"-joined keys, so the file always has the six fixed
 * columns reported by `getOnstageColumns`. `_txSeq` is instance state that numbers written lines
 * across extracts on the same connection.
 */
package org.ixveria.meta.connection;

import com.mongodb.MongoClientSettings;
import com.mongodb.MongoCredential;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.MongoIterable;
import com.mongodb.client.model.Filters;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.ixveria.engine.core.parts.BaseStep;
import org.ixveria.engine.metadata.Column;
import org.ixveria.engine.metadata.MetricsType;
import org.ixveria.engine.steps.pipeline.core.DataSource;
import org.ixveria.messaging.metadata.AgentArg;
import org.ixveria.share.Crypt;
import org.ixveria.share.Helper;

public class ConnectMongo extends GeneralConnection {

	/**
	 * Credential, settings and client are built in `connectChild`; `mongoClient` stays null until
	 * then.
	 */
	MongoCredential credential = null;
	MongoClientSettings settings = null;
	MongoClient mongoClient = null;

	/**
	 * Line sequence number, starting at 1 and incremented after each line `writeValueRecursive`
	 * writes; it is never reset, so a second extract on this instance continues the count.
	 */
	long _txSeq = 1;
	String val = "";

	public ConnectMongo(AgentArg connection_arg, String connection_type, String connection_name) {

		super(connection_arg, connection_type, connection_name);

	}

	@Override
	public boolean connectChild() throws Exception {

		// The second argument is the authentication source database, so the user is authenticated
		// against `default.db`.
		credential = MongoCredential.createCredential(
				configArg.getArgValue("user.name"),
				configArg.getArgValue("default.db"),
				configArg.getArgValue("user.password").toCharArray());

		// Only one server address is configured; a non-numeric `port.number` throws
		// `NumberFormatException` here, outside the try block.
		settings = MongoClientSettings.builder()
				.credential(credential)
				.applyToClusterSettings(builder -> builder.hosts(
						Arrays.asList(
								new ServerAddress(configArg.getArgValue("host.name"), Integer.parseInt(
										configArg
												.getArgValue(
														"port.number"))))))
				.build();

		try {
			mongoClient = MongoClients.create(settings);
			return true;
		} catch (Exception e) {
			// Failure to create the client triggers the base disconnect before the error is
			// rethrown with its stack text.
			disconnect();
			throw new Exception("Connection error: " + Helper.getStackMessage(e));
		}

	}

	@Override
	public boolean disconnectChild() {
		try {

			// If `connectChild` never succeeded the client is null, the close throws, and the
			// method returns false.
			mongoClient.close();

		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public List<MaestroDataObject> getChildrenDerivative(String path) throws Exception {
		List<MaestroDataObject> output = new ArrayList<MaestroDataObject>();
		MaestroDataObject mdo;

		try {
			// An empty path or "/" lists databases as directories; any other path is treated as a
			// database name with all slashes stripped, e.g. "/sales" becomes "sales".
			if (path.length() == 0 || path.equals("/")) {

				MongoIterable<String> databaseNames = mongoClient.listDatabaseNames();

				for (final String dbName : databaseNames) {

					String NAME = dbName;
					String DISPLAY_NAME = dbName;
					String TYPE = "Directory";
					String PATH = dbName;
					String PARENT_PATH = dbName;
					Long SIZE = Long.valueOf(0);
					Long LAST_MODIFIED_DATE = Long.valueOf(0);

					mdo = new MaestroDataObject(NAME, DISPLAY_NAME, TYPE, PATH, PARENT_PATH, SIZE, LAST_MODIFIED_DATE);

					output.add(mdo);

					// The size check runs after the add, so with a limit of 1000 the list holds
					// 1001 entries when the loop stops.
					if (output.size() > Helper.MAX_METADATA_RESULT) {
						dbLogError(null, "Max resultset reached (" + Helper.MAX_METADATA_RESULT + ")");
						break;
					}

				}

				return output;

			} else {
				if (!(path.isEmpty())) {

					String dbName = path.replace("/", "");

					MongoDatabase database = mongoClient.getDatabase(dbName);

					MongoCursor<String> collectionCursor = database.listCollectionNames().iterator();

					while (collectionCursor.hasNext()) {

						String collectionName = collectionCursor.next();

						// `NAME` and `PATH` use "db/collection", the form `processCorelliExtract`
						// later splits on "/".
						String NAME = dbName + "/" + collectionName;
						String DISPLAY_NAME = collectionName;
						String TYPE = "File";
						String PATH = dbName + "/" + collectionName;
						String PARENT_PATH = dbName;
						Long SIZE = Long.valueOf(0);
						Long LAST_MODIFIED_DATE = Long.valueOf(0);

						mdo = new MaestroDataObject(NAME, DISPLAY_NAME, TYPE, PATH, PARENT_PATH, SIZE,
								LAST_MODIFIED_DATE);

						output.add(mdo);

						if (output.size() > Helper.MAX_METADATA_RESULT) {
							dbLogError(null, "Max resultset reached (" + Helper.MAX_METADATA_RESULT + ")");
							break;
						}

					}

				}

				return output;
			}

		} catch (Exception ee) {
			// The original cause is not chained; only the path is reported.
			throw new Exception("Could not get collections list: " + path);
		}

	}

	@Override
	public List<String> getOnstageColumns(BaseStep step, AgentArg arg, String objectPath) throws Exception {

		List<String> returnValue = new ArrayList<String>();

		// Each entry is pipe-separated, starting with name and SQL type; the column set is fixed
		// and ignores `objectPath`, matching the field order written per line by
		// `writeValueRecursive`.
		returnValue.add("_id" + "|" + getSQLType("String") + "|255|30|4|pk_" + getSQLType("String"));
		returnValue.add("_keyName" + "|" + getSQLType("String") + "|1024|30|4|pk_" + getSQLType("String"));
		returnValue.add("_keyValue" + "|" + getSQLType("String") + "|8192|30|4|pk_" + getSQLType("String"));
		returnValue.add("_keyType" + "|" + getSQLType("String") + "|255|30|4|pk_" + getSQLType("String"));
		returnValue.add("_txSeq" + "|" + getSQLType("bigint") + "|20|30|4|pk_" + getSQLType("bigint"));
		returnValue.add("_txId" + "|" + getSQLType("bigint") + "|20|30|4|pk_" + getSQLType("bigint"));

		return returnValue;
	}

	@Override
	public List<Column> getColumns(String objectPath) throws Exception {

		List<Column> output = new ArrayList<Column>();
		for (String line : getOnstageColumns(null, configArg, objectPath)) {

			// Only the first two pipe fields are used.
			String[] split = line.split("\\|");

			Column c = new Column(split[0], split[1]);
			// The type field is parsed as an int, so `getSQLType` must yield a numeric string or
			// this throws.
			c.sqlType = Integer.parseInt(split[1]);
			output.add(c);
		}

		return output;

	}

	@Override
	public boolean processCorelliExtract(DataSource step, boolean is_header, String deltaValue, long bytesMax,
			HashMap<String, Column> colSizeMap)
			throws Exception {

		FileWriter fileWriter = null;
		BufferedWriter bufferedWriter = null;
		File loadFile = null;

		try {

			loadFile = step.getNextFile();

			fileWriter = new FileWriter(loadFile);
			bufferedWriter = new BufferedWriter(fileWriter);

			List<Column> columns = getColumns(step.sourceTable);

			// Values are written through `encode`, so `_keyValue` is registered as the one column
			// the step must decode.
			step.isEncoded = true;

			step.decodeList.clear();
			for (Column c : columns) {
				if (c.columnName.equals("_keyValue")) {
					step.decodeList.add(c.columnName);
				}
			}

			String firstLine = flattenColumnNames(columns, "", step.sourceDelimiter);

			boolean isHeaderDone = false;
			long rowCount = 0;
			// The sink's load-id column (eltm_txid) closes the header and every line where DATASOURCE asks for it, as in JDBCSOURCE's extracts
			if (is_header) {
				// No newline follows the header; each data line starts with "\n" instead, so a
				// file without a header begins with an empty line.
				fileWriter.write(firstLine + (step.keepTxid ? step.sourceDelimiter + Helper.ELTM_TXID : ""));
				isHeaderDone = true;
				rowCount = 1;
			}

			boolean done = false;

			long length = 256;
			step.dbLogInfo("Source Delimiter: " + step.sourceDelimiter);

			Helper.stdInfo("Mongo scanning for: " + step.sourceTable);

			// `sourceTable` must contain "/": "sales/orders" gives database "sales" and collection
			// "orders", while a value without "/" throws `ArrayIndexOutOfBoundsException` out of
			// this method.
			String databaseName = step.sourceTable.split("/")[0];
			databaseName = databaseName.replace("/", "");

			String collectionName = step.sourceTable.split("/")[1];
			collectionName = collectionName.replace("/", "");

			MongoDatabase database = mongoClient.getDatabase(databaseName);

			database.getCollection("collectionName").find();

			MongoCollection<Document> docCollection = database.getCollection(collectionName);

			Bson filter = null;

			// A delta filter is built only when both the watermark field and `deltaValue` are
			// non-empty, and only if `deltaValue` is recognised as a date or a number.
			if (!Helper.isNullOrEmptyStr(step.watermarkExpression) && !Helper.isNullOrEmptyStr(deltaValue)) {

				if (Helper.isDateValue(deltaValue)) {
					dbLogInfo(
							step, "Applying date filter condition " + step.watermarkExpression + " >= " + deltaValue);
					// The time and UTC zone are appended, so `deltaValue` must be a bare ISO
					// calendar date for `Instant.parse` to accept it.
					Instant specificInstant = Instant.parse(deltaValue + "T00:00:00.000Z");
					Date specificDate = Date.from(specificInstant);
					filter = Filters.gte(step.watermarkExpression, specificDate);
				} else if (Helper.isNumberValue(deltaValue)) {
					dbLogInfo(step,
							"Applying numerical filter condition " + step.watermarkExpression + " >= " + deltaValue);
					// Numeric deltas are compared as doubles, so "42" filters on field >= 42.0.
					filter = Filters.gte(step.watermarkExpression, Double.parseDouble(deltaValue));
				} else {
					dbLogInfo(step, "No DELTA Condition Applicable");
				}

			}

			MongoCursor<Document> cursor = null;

			if (filter != null) {
				cursor = docCollection.find(filter).iterator();
			} else {
				cursor = docCollection.find().iterator();
			}

			Document doc;

			// Every line of this extract carries the same batch run number as `_txId`.
			long _txId = step.job.batchRunNumber;
			long primaryDocumentCount = 0;

			while (cursor.hasNext()) {

				doc = cursor.next();

				// The id is stringified by concatenation and repeated as the first column of each
				// line for the document.
				String _id = "" + doc.get("_id");

				for (String currentField : doc.keySet()) {

					// `_id` is skipped because it is already written as the leading column.
					if (currentField.equals("_id")) {
						continue;
					}

					writeValueRecursive(doc, _id, currentField, fileWriter, _txId, step, null);

				}

				// Counts top-level documents, not written lines; this count is the downloaded-rows
				// metric.
				primaryDocumentCount++;

			}

			// Writers are closed before the path goes to the load thread, so the file is complete
			// when loading starts.
			bufferedWriter.close();
			fileWriter.close();

			if (!isHeaderDone) {
				step.addMetrics(step.sourceTable.replace("/", "."), MetricsType.Rows_Downloaded, primaryDocumentCount);
			} else {
				step.addMetrics(step.sourceTable.replace("/", "."), MetricsType.Rows_Downloaded,
						primaryDocumentCount);
			}

			return step.startLoadThread(loadFile.getAbsolutePath());

		} catch (Exception e) {
			throw e;
		} finally {
			// Closing again is silent; if `getNextFile` or writer creation failed, the null
			// writers throw and the exception is swallowed.
			try {
				bufferedWriter.close();
			} catch (Exception e) {
			}
			;

			try {
				fileWriter.close();
			} catch (Exception e) {
			}
			;
		}

	}

	String encode(String text) {

		try {
			// Null or empty text, and any failure from `Crypt.encodeStr`, all yield "", so those
			// cases look identical in the file.
			if (Helper.isNullOrEmptyStr(text)) {
				return "";
			} else {
				return Crypt.encodeStr(text);
			}
		} catch (Exception e) {
			return "";
		}

	}

	// Writes one key/value line per field; nested documents are flattened with "_"-joined key prefixes
	void writeValueRecursive(Document document, String _id,
			String fieldName, FileWriter fileWriter, long _txId, DataSource step, String prefix) {

		// A field present with a null value makes `getClass` throw; the catch below logs it and no
		// line is written for that field.
		Object obj = document.get(fieldName);

		boolean continueParsing = true;

		try {

			// Nested documents recurse with the prefix extended: top field "address" holding "geo"
			// holding "lat" is written as key "address_geo_lat".
			if (obj.getClass().getSimpleName().equals("Document")) {

				Document childDocument = document.get(fieldName, Document.class);

				for (String childFieldName : childDocument.keySet()) {

					if (prefix != null) {
						writeValueRecursive(childDocument, _id, childFieldName, fileWriter, _txId, step,
								prefix + "_" + fieldName);
					} else {
						writeValueRecursive(childDocument, _id, childFieldName, fileWriter, _txId, step, fieldName);
					}

				}

				// The nested document itself gets no line of its own; only its leaves do.
				continueParsing = false;

			} else if (obj.getClass().getSimpleName().equals("ArrayList")) {

				Object rawObject = document.get(fieldName);

				if (rawObject instanceof List<?>) {

					@SuppressWarnings("unchecked")
					List<Object> myList = (List<Object>) rawObject;

					for (Object o : myList) {
						if (o.getClass().getSimpleName().equals("Document")) {

							Document childDocument = (Document) o;

							for (String childFieldName : childDocument.keySet()) {

								if (prefix != null) {
									writeValueRecursive(childDocument, _id, childFieldName, fileWriter, _txId, step,
											prefix + "_" + fieldName);
								} else {
									writeValueRecursive(childDocument, _id, childFieldName, fileWriter, _txId, step,
											fieldName);
								}

							}
						}
					}

				}

			}

			if (continueParsing) {

				if (prefix == null) {

					// Line layout: id, key, encoded value, Java simple type name, `_txSeq`,
					// `_txId`, then the step's `postPartAppend`, separated by `sourceDelimiter`.
					fileWriter.write("\n" + _id + step.sourceDelimiter + fieldName + step.sourceDelimiter
							+ encode(obj.toString())
							+ step.sourceDelimiter + obj.getClass().getSimpleName()
							+ step.sourceDelimiter + _txSeq + step.sourceDelimiter + _txId + step.postPartAppend);

					_txSeq++;

				} else {

					fileWriter.write("\n" + _id + step.sourceDelimiter + prefix + "_" + fieldName + step.sourceDelimiter
							+ encode(obj.toString()) + step.sourceDelimiter + obj.getClass().getSimpleName()
							+ step.sourceDelimiter + _txSeq + step.sourceDelimiter + _txId + step.postPartAppend);

					_txSeq++;

				}

			}

		} catch (Exception e) {
			// A failing field is logged and skipped; extraction continues with the next field.
			step.dbLogError(e);
		}

	}

}
