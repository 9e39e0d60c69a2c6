package dorletor.music;

public class TimeUtils {

    // return time in milliseconds of a specific portion (in percent) of a duration (in milliseconds)
    public int getPortionMillis (int percent, int durationMillis) {
        // Truncates to whole seconds before scaling. For example, 25% of 10,999 ms is 25% of 10 s,
        // giving 2 s, so it returns 2,000.
        int durationInSeconds = durationMillis/1000;
        int portionOfSeconds = (int)((double)percent/100 * durationInSeconds);
        return portionOfSeconds * 1000;
    }

    //Calculate and return the progress in percent of current position to duration
    public int getProgressPercent(long miliSeconds, long duration) {
        //Transform into seconds, by dividing to 1000 and then type cast to int to eliminate the rest
        int currentSec = (int) (miliSeconds/1000);
        // Both values drop to whole seconds; 30,500 of 120,000 ms gives 30 of 120 s, which is 25.
        // Under one second of duration, 0/0 is NaN, which intValue turns into 0.
        int totalSec = (int) (duration/1000);
        //Divide the two values and multiply by 100 to get the percentage
        double percent = ((double)currentSec/(double)totalSec) * 100;
        return Double.valueOf(percent).intValue();
    }

    /**
     * Function to convert milliseconds time to Timer Format
     * Hours:Minutes:Seconds
     * */
    public String formatDuration(long miliseconds) {
        //Create variable to house hours, minutes, second when dividing miliseconds into them
        int hours = (int)( miliseconds / (1000*60*60));
        // For example, 3,725,000 ms splits into 1 h, 2 min and 5 s, which formats as "1:2:05".
        // Minutes are never zero-padded.
        int minutes = (int)(miliseconds % (1000*60*60)) / (1000*60);
        int seconds = (int) ((miliseconds % (1000*60*60)) % (1000*60) / 1000);

        //The string to house final data
        String finalTimerString = "";
        //Strings to house seconds and hours; hours stay empty when there are none
        String secondsString = "";
        String hoursString = "";

        //Check if hours equals 0 or not
        //If yes, ignore hours sign
        if (hours > 0) {
            // Under an hour the hour part is left out, so 65,000 ms formats as "1:05".
            hoursString = hours + ":";
        }

        //If second less than 10, add "0" to the front
        if(seconds < 10){
            secondsString = "0" + seconds;
        }else{
            secondsString = "" + seconds;}

        finalTimerString = hoursString + minutes + ":" + secondsString;

        // return timer string
        return finalTimerString;
    }
}
