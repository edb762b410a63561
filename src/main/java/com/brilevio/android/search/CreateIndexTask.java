/*
 * Builds a Lucene full-text index of the lesson topics listed in navMetaData, stored under the
 * storage directory "index/" plus the metadata name. execute opens the directory in CREATE mode,
 * so any earlier index there is replaced. It then has indexDocs add one document per readable
 * topic, merges to a single segment and closes the writer. Each document holds the section and
 * topic names, the file path, the subscription package and the lesson's plain text.
 */
package com.brilevio.android.search;

import android.text.Html;
import android.util.Log;

import com.brilevio.android.content.Section;
import com.brilevio.android.content.Topic;
import com.brilevio.android.util.AppStorage;
import com.brilevio.android.util.NavMetaData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

public class CreateIndexTask {
	
	public static final String TAG = "CreateIndexTask";
	
	AppStorage storage;
	NavMetaData navMetaData;
	
	public CreateIndexTask(AppStorage storage, NavMetaData navMetaData) {
		this.storage = storage;
		this.navMetaData = navMetaData;
	}
	
	/**
	 * Returns whether the index was built.
	 */
	public boolean execute() {
		  // Returns true once indexing and merging finish and false on an IOException; other
		  // exceptions are not caught here. The writer is closed in finally in every case, and the
		  // elapsed time is printed to standard output.
		  Date start = new Date();
		  IndexWriter writer = null;
		    try {
		      System.out.println("Indexing to directory 'index'...");

		      Directory dir = FSDirectory.open(storage.getDir("index/" + navMetaData.getName(), true));
		      Analyzer analyzer  = new StandardAnalyzer(Version.LUCENE_31);
		      IndexWriterConfig iwc = new IndexWriterConfig(Version.LUCENE_31, analyzer);
		      iwc.setOpenMode(IndexWriterConfig.OpenMode.CREATE);
		      writer = new IndexWriter(dir, iwc);
		      indexDocs(writer);
		      writer.forceMerge(1);

		      Date end = new Date();
		      System.out.println(end.getTime() - start.getTime() + " total milliseconds");
		      return true;

		    } catch (IOException e) {
		      System.out.println(" caught a " + e.getClass() +
		       "\n with message: " + e.getMessage());
		      return false;
		    } finally {
		    	try {
		    		if (writer != null) {
		    			writer.close();
		    		}
				} catch (IOException e) {
					System.out.println(" caught a " + e.getClass() +
						       "\n with message: " + e.getMessage());
				}
		    }
	}
	
	void indexDocs(IndexWriter writer) {
		  
		 // Topics come from every section. A section with a null topic list, or a topic with no
		 // file path, is skipped.
		 ArrayList<Section> sections = navMetaData.getSections();
		 
		 for (Section section : sections) {
			 
			 ArrayList<Topic> topics = section.getTopics();
			 
			 if (topics != null) {
				 for (Topic topic : topics) {
					 String fileName = topic.getFilePath();
					 if (fileName != null) {
						 // Lesson text is read from assets first. If that gives null or empty
						 // text, the same path under "lessons/" in storage is tried, and the topic
						 // is skipped if both come back empty.
						 String lessonText = storage.readAssetFile(fileName);
						 if(lessonText == null || lessonText.length() == 0) {
							 lessonText = storage.readFile("lessons/"+fileName);
						 } 
						 if (lessonText != null && lessonText.length() != 0) {
							 // Html.fromHtml strips markup, so only the lesson's visible text is
							 // indexed.
							 String content = android.text.Html.fromHtml(lessonText).toString();
							 try {
						            Document doc = new Document();
						            
									Field sectionNameField = new Field("section", section.getName(), Field.Store.YES, Field.Index.ANALYZED);
									// A boost of 10 makes matches on section and topic names weigh
									// more than matches in the body text.
									sectionNameField.setBoost(10);
						            doc.add(sectionNameField);
						            
						            Field topicNameField = new Field("topic", topic.getName(), Field.Store.YES, Field.Index.ANALYZED);
						            topicNameField.setBoost(10);
						            doc.add(topicNameField);
						            
						            // File path and package are indexed as single untokenized
						            // terms without norms, so they match only exactly. A null
						            // package is stored as an empty string.
						            Field filePathField = new Field("filepath", topic.getFilePath(), Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS);
						            doc.add(filePathField);
						            
						            Field pkgField = new Field("pkg", topic.getSubscriptionPkg() != null ? topic.getSubscriptionPkg() : "", Field.Store.YES, Field.Index.NOT_ANALYZED_NO_NORMS);
						            doc.add(pkgField);
						            
									Field contentsField = new Field("contents", content, Field.Store.YES, Field.Index.ANALYZED);
						            doc.add(contentsField);
						            
						            Log.i(TAG, "adding topic: " + topic.getName());
						            writer.addDocument(doc);
							 } catch (Exception e) {
								 Log.e(TAG, "", e);
							 }
						 }
					 }
				 }
			 }
		 }
	}
}
