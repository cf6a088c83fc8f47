/*
 * Decides whether a message's body text matches a Lucene query. searchContent loads the full
 * message through Context.mailBean, walks its parts and passes each qualifying part's text to
 * analyze. analyze builds a one-document in-memory index from that text and runs the parsed query
 * against it. The first matching part ends the search with true; a load failure, a message without
 * parts or no match gives false.
 */
package dornelix.gui;

import java.util.Enumeration;

import javax.mail.Message;

import dornelix.core.mail.MessagePart;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.Hits;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.RAMDirectory;

/**
 * implementation of text search using Lucene library
 */
public class LuceneSearchEngine implements ContentSearchEngine {

	public boolean searchContent(Message message, String cp,  String contentSearchText) throws Exception {
		dornelix.core.mail.Message msg = null;
		try {
			msg = Context.mailBean.getMessage(message, cp);
		}
		catch (Exception exc) {
			exc.printStackTrace();
			return false;
		}
		// check if there are text parts at all
		if (msg.messageParts!= null) {
			for (Enumeration ene = msg.messageParts.elements(); ene.hasMoreElements();) {
				MessagePart textPart = (MessagePart) ene.nextElement();
				// Only parts with no file name, no content id, not alternative, and with a type
				// other than 2 or 3 are searched.
				if (textPart.fileName==null && textPart.cid == null && !textPart.alternative && textPart.type!=3 &&
						textPart.type!=2) {
					String textPartText = null;
					// message/partial parts are not read, so their text stays null and they are
					// skipped.
					if (!textPart.isMimeType("message/partial"))
						textPartText = msg.getTextPart(textPart.partNo);
					if (textPartText!=null)
						if (this.analyze(textPartText, contentSearchText)) // seems that message fits
							return true;
				}
			}
		}
		else
			return false;
		return false;
	}


	/**
	 * Builds a throwaway index holding a single document of the text, then reports a match if the
	 * query gets at least one hit.
	 */
	private boolean analyze(String sourceText, String searchText) throws Exception {
		boolean result = false;
		Analyzer analyzer = new StandardAnalyzer();

		// Store the index in memory:
		Directory directory = new RAMDirectory();

		// The true argument creates a new index instead of appending to an existing one.
		IndexWriter iwriter = new IndexWriter(directory, analyzer, true);
		// Only the first 25000 terms of the field are indexed; words beyond that can never match.
		iwriter.setMaxFieldLength(25000);
		Document doc = new Document();
		String text = sourceText;
		doc.add(new Field("fieldname", text, Field.Store.YES, Field.Index.TOKENIZED));
		iwriter.addDocument(doc);
		iwriter.optimize();
		iwriter.close();
	
		// Now search the index:
		IndexSearcher isearcher = new IndexSearcher(directory);
		// Parse the search text into a query:
		QueryParser parser = new QueryParser("fieldname", analyzer);
		// Parsed with the same analyzer, so query terms are tokenized like the indexed text; a
		// malformed query throws out through searchContent.
		Query query = parser.parse(searchText);
		Hits hits = isearcher.search(query);
		if (hits.length()>0)
			result = true;
		isearcher.close();
		directory.close();			
		return result;
	} // analyze
	
	
	
}
