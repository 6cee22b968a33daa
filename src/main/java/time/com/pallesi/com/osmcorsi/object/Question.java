package time.com.pallesi.com.osmcorsi.object;

/**
 * One quiz question. answers is the JSON text of its answers array, [{answerID, text}, …], and
 * rightAnswer the answerID of the right one, as text. rispData is the position of the chosen
 * answer ("0" while none is chosen) and idRispostaData its answerID ("" while none is chosen).
 */
public class Question {

    private String questionID;
    private String question;
    private String answers;
    private String rightAnswer;
    private String rispData = "0";
    private String idRispostaData = "";

    public Question(String questionID, String question, String answers, String rightAnswer) {
        this.questionID = questionID;
        this.question = question;
        this.answers = answers;
        this.rightAnswer = rightAnswer;
    }

    public String getQuestionID() {
        return questionID;
    }

    public String getQuestion() {
        return question;
    }

    public String getAnswers() {
        return answers;
    }

    public String getRightAnswer() {
        return rightAnswer;
    }

    public String getRispData() {
        return rispData;
    }

    public void setRispData(String rispData) {
        this.rispData = rispData;
    }

    public String getIdRispostaData() {
        return idRispostaData;
    }

    public void setIdRispostaData(String idRispostaData) {
        this.idRispostaData = idRispostaData;
    }
}
